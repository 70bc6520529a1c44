package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

/**
 * This API is for extension by users of the EMFPersistenceService (or equivalent class), which is
 * responsible for the operations involved with managing context middleware on the {@link HybridDatabase} level.
 * The methods exposed here are relative to an EObject, and a given {@link EClassToContextDefinition}. The 
 * implementation of an adapter that takes advantage of this API, allows for a position of logic to be
 * carried through the persistence action... this way an adapter instance can manage the process of
 * mapping EObject hierarchies to sets of SQL objects and vice versa. 
 *
 */
public interface IContextAdapter {
	/** preTraverse() step is particularly intended for use in traversal processors (ie. EObjectTraverser)
	 * and generally used as a general purpose logic hook for purposes of performing operations on the
	 * EObject hierarchy. (see {@link EObjectTraverser})
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */
	public EObject preTraverse(EClassToContextDefinition ctxDef, EObject instanceBeingTraversed);
	
	/** preInsert() step provides an opporunity to hook in some logic that would occur before the 
	 * row insertion. (see {@link EMFPersistenceService}
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */	
	public EObject preInsert(EClassToContextDefinition ctxDef, EObject instanceToInsert) throws EMFUtilException;
	
	/** postInsert() step provides an opporunity to hook in some logic that would occur after
	 * the row insertion. This can be particularly useful if you wish to customize how many
	 * rows are inserted from a one to many child relationship. Using the postInsert method
	 * this way allows for post insert operations to be customized by a 3rd party, as
	 * as apposed to being exposed in the {@link EClassToContextDefinition} XML.
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */		
	public void postInsert(EClassToContextDefinition ctxDef, EObject instanceToInsert) throws EMFUtilException;
	
	/** preUpdate() step provides an opporunity to hook in some logic that would occur before the 
	 * row update. Note that classes that do not use the update feature context will never
	 * actually attempt an update, unless of course they provide custom data access operations
	 * that specifically do an update. (see {@link EMFPersistenceService}
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */		
	public EObject preUpdate(EClassToContextDefinition ctxDef, EObject instanceToUpdate) throws EMFUtilException;
	
	/** postUpdate() step provides an opporunity to hook in some logic that would occur after
	 * the current row update. Note that classes that do not use the update feature context
	 * should ideally avoid any attempt to do updates on the persistence layer, however a
	 * class may implement custom operations for updating in certain cases (but see {@link EMFPersistenceService}.
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */		
	public void postUpdate(EClassToContextDefinition ctxDef, EObject instanceToUpdate) throws EMFUtilException;
	
	
	/** preDelete() step provides an opporunity to hook in some logic that would occur before the 
	 * row deletion. Note that classes that do not use the delete feature context should ideally
	 * avoid any attempt to do deletes on the persistence layer. Note that classes that do not
	 * use the delete feature context will never delete, unless of course they provide custom 
	 * delete operations.
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */		
	public EObject preDelete(EClassToContextDefinition ctxDef, EObject instanceToDelete) throws EMFUtilException;

	/** postDelete() step provides an opporunity to hook in some logic that would occur after
	 * the current row deletion. Note that classes that do not use the update feature context
	 * should ideally avoid any attempt to do updates on the persistence layer, however a
	 * class may implement custom operations for deleting in certain cases (but see {@link EMFPersistenceService}.
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 */		
	public void postDelete(EClassToContextDefinition ctxDef, EObject instanceToDelete) throws EMFUtilException;

	/** preDeleteByCriteria() step is a feature of the EMFPersistenceService to facilitate
	 * multiple object deletion. This step allows for the client to provide customized logic 
	 * prior to the actual delete.
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current Collection of {@link EObject}'s. 
	 * @param instances - The collection of instances being deleted.
	 */		
	public Collection preDeleteByCriteria(EClassToContextDefinition ctxDef, Collection instances) throws EMFUtilException;
	
	/** postDeleteByCriteria() step is a feature of the EMFPersistenceService to facilitate
	 * multiple object deletion. This step allows for the client to provide customized logic 
	 * after the actual delete.
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current Collection of {@link EObject}'s. 
	 * @param instances - the collection of instances being deleted.
	 */		
	public void postDeleteByCriteria(EClassToContextDefinition ctxDef, Collection instances) throws EMFUtilException;
	
	/** preSelect() step is a feature of the EMFPersistenceService to facilitate multiple
	 * object selection. This step provides a hook for optional customization of the collection
	 * that is selected (ie. the rows selected from the database for this Collection).
	 * 
	 * @param ctxDef - {@link EClassToContextDefinition} for the current Collection of {@link EObject}'s. 
	 */		
	public Collection preSelect(EClassToContextDefinition ctxDef, Collection instances) throws EMFUtilException;
	
	/**
	 * The postSelect step provides the opportunity to do post processing immediately following
	 * a populate. This is particularly useful for deferred population, because the raw {@link EObject}
	 * is dereferenced from its associated entry on the {@link MemberContextList},
	 * and any logic here will not be stored on the {@link MemberContextList}. 
	 */	
	public EObject postSelect(EClassToContextDefinition ctxDef, EObject instanceSelected) throws EMFUtilException;
	
	/**
	 * This method is used to convert outgoing {@link EObject} feature values to the appropriate values for
	 * side effects such as placing into an XML document, placing into the persistent store, returning as an
	 * actual value to the caller, etc.
	 * @param sd - the current {@link SerializationDefinition}
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 * @param featureName - Name of the {@link EStructuralFeature} that is being processed.
	 * @return The value that is passed in the val parameter, but correctly translated for the given
	 * context document instance. 
	 */	
	public Object convertFeatureValueToContextPropertyValue(SerializationDefinition sd, EClassToContextDefinition ctxDef, String featureName, Object val);	

	/**
	 * This method is used to convert incoming {@link EObject} feature values to the appropriate values for
	 * the given {@link EClassToContextDefinition}, {@link SerializationDefinition} documents, etc.
	 * @param sd - the current {@link SerializationDefinition}
	 * @param ctxDef - {@link EClassToContextDefinition} for the current {@link EObject}. 
	 * @param featureName - Name of the {@link EStructuralFeature} that is being processed.
	 * @return The value that is passed in the value parameter, but correctly translated for the given
	 * context document instance. 
	 */
	public Object convertContextPropertyValueToFeatureValue(SerializationDefinition sd, EClassToContextDefinition ctxDef,
			String featureName, Object value);

}
