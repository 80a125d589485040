// Stand-in for a Kotlin coroutines/DataStore data source (collectData, getData).
package datasource;

public interface DataSource {
    Object collectData(channels.Request producerScope, kotlin.coroutines.Continuation continuation);

    kotlinx.coroutines.flow.Flow getData();
}
