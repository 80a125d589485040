// Stand-in for a bundled library background job (execute).
package jobs;

public class BackgroundJob {
    public static void execute(BackgroundJob job) throws Exception {}
}
