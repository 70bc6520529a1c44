/*
 * Declares one shared descriptor per server service, each pairing a multiplex name with its Thrift
 * interface and client factory; FlintClient.getService takes these to build or reuse a typed
 * client.
 */
package com.ibm.ba.flint.client;

import com.ibm.ba.flint.thrift.buffer.RowBufferService;
import com.ibm.ba.flint.thrift.core.CoreService;
import com.ibm.ba.flint.thrift.dataset.DatasetService;
import com.ibm.ba.flint.thrift.predict.PredictService;
import com.ibm.ba.flint.thrift.query.QueryService;
import com.ibm.ba.flint.thrift.testing.TestingService;

/**
 * The central collection of Flint Service descriptions for use with {@link FlintClient}.
 * <p>
 * These descriptions serve as service tokens for obtaining a service client from a flint client.
 */
public abstract class Services {

    /**
     * Also used by FlintClient to fetch the client id and by the pool to ping entries, so every
     * connection depends on this service being reachable.
     */
    public static final ServiceDesc<CoreService.Iface, CoreService.Client> CORE_SERVICE =
            new ServiceDesc<>("CoreService", CoreService.Iface.class, new CoreService.Client.Factory());

    /**
     * Each name is both the multiplex routing key and FlintClient's cache key, so two descriptors
     * that share a name would share one cached client.
     */
    public static final ServiceDesc<DatasetService.Iface, DatasetService.Client> DATASET_SERVICE =
            new ServiceDesc<>("DatasetService", DatasetService.Iface.class, new DatasetService.Client.Factory());

    public static final ServiceDesc<RowBufferService.Iface, RowBufferService.Client> ROW_BUFFER_SERVICE =
            new ServiceDesc<>("RowBufferService", RowBufferService.Iface.class, new RowBufferService.Client.Factory());

    public static final ServiceDesc<QueryService.Iface, QueryService.Client> QUERY_SERVICE =
            new ServiceDesc<>("QueryService", QueryService.Iface.class, new QueryService.Client.Factory());

    public static final ServiceDesc<PredictService.Iface, PredictService.Client> PREDICT_SERVICE =
            new ServiceDesc<>("PredictService", PredictService.Iface.class, new PredictService.Client.Factory());

    public static final ServiceDesc<TestingService.Iface, TestingService.Client> TESTING_SERVICE =
            new ServiceDesc<>("TestingService", TestingService.Iface.class, new TestingService.Client.Factory());

    /**
     * The private constructor keeps this class a holder of constants.
     */
    private Services() {
    }
}
