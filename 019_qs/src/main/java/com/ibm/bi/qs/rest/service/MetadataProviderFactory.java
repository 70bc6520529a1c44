package com.ibm.bi.qs.rest.service;

import com.ibm.bi.qs.service.DataSetMetadataProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory to create {@link DataSetMetadataProvider}.
 * 
 */
public class MetadataProviderFactory {

    /**
     * Represents different {@link DataSetMetadataProvider} variants.
     * 
     */
    public static enum ProviderType {
        /**
         * Built on top of the Business Intelligence Content Manager server API. Used as the default QS service behaviour.
         */
        BI("com.ibm.bi.qs.rest.service.BIDataSetMetadataProvider"),
        /**
         * Built on top of the Content Manager DAAS api. Used for the DAAS Content Manager. No user auth is involved.
         */
        DAAS("com.ibm.bi.qs.rest.service.DAASMetadataProvider");

        private String implClassName;

        /**
         * @return the implementation class name for this metadata provider type.
         */
        public String getImplClassName() {
            return implClassName;
        }

        /**
         * @param implClassName implementation class name of an instance of this metadata provider type.
         */
        ProviderType(String implClassName) {

            this.implClassName = implClassName;
        }
    }

    private static MetadataProviderFactory factory;

    /**
     * 
     * @return the factory singleton.
     */
    public static MetadataProviderFactory get() {
        // This lazy initialisation is not synchronised, so concurrent first calls can each create
        // their own factory.
        if (factory == null) {
            factory = new MetadataProviderFactory();
        }
        return factory;
    }

    /**
     * Create an instance of a requested provider type.
     * 
     * @param type variant of the provide to create.
     * @param request servlet request injected into the provider.
     * @return instance of {@link DataSetMetadataProvider} that is a variant of requested type.
     */
    public DataSetMetadataProvider create(ProviderType type, HttpServletRequest request) {
        DataSetMetadataProvider provider;
        // Any type other than DAAS, including BI, falls back to the BI provider.
        if (type.equals(ProviderType.DAAS)) {
            provider = new DAASMetadataProvider();
        } else {
            provider = new BIDataSetMetadataProvider();
        }
        provider.injectServletRequest(request);
        return provider;
    }

}
