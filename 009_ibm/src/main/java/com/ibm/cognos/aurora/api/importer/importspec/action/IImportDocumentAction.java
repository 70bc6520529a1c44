/*
 * Deprecated import action that extends the dataset action with paired getters and setters for a
 * deploy locale, a document type, a document filename, a document input stream and a data source
 * name. It declares no behavior beyond holding these values.
 */
package com.ibm.cognos.aurora.api.importer.importspec.action;

import com.ibm.cognos.aurora.api.importer.importspec.EDocumentType;
import com.ibm.icu.util.ULocale;

import java.io.InputStream;

@Deprecated
public interface IImportDocumentAction extends IImportDatasetAction
{	
	public ULocale getDeployLocale();
	public void setDeployLocale(ULocale locale);
	
	public EDocumentType getDocumentType();
	public void setDocumentType(EDocumentType documentType);
	
	public String getDocumentFilename();
	public void setDocumentFilename(String filename);
	
	public InputStream getDocumentStream();
	public void setDocumentStream(InputStream stream);
	
	public String getDataSourceName();
	public void setDataSourceName(String dataSourceName);
	
}
