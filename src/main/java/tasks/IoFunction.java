package tasks;

import java.io.IOException;

/**
 * Maps a finished task to a value and may fail with an IOException.
 */
public interface IoFunction
{

    Object apply(Task task) throws IOException;
}
