// Stand-in for a Kotlin coroutines/DataStore data source (collectData, getData).
package datasource;

public interface DataSource {
    Object collectData(channels.Request producerScope, coroutines.Continuation continuation);

    flows.Flow getData();
}
