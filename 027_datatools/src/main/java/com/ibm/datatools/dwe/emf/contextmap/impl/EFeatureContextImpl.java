package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object
 * '<em><b>EFeature Context</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getEFeatureName
 * <em>EFeature Name</em>}</li>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getContextPropertyName
 * <em>Context Property Name</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#isEncrypted
 * <em>Encrypted</em>}</li>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#isTreatTransient
 * <em>Treat Transient</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getEType <em>EType</em>}
 * </li>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getETypePkg
 * <em>EType Pkg</em>}</li>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getDefaultValueLiteral
 * <em>Default Value Literal</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#isMultiple
 * <em>Multiple</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#isContainment
 * <em>Containment</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#isTransient
 * <em>Transient</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getUpperBound
 * <em>Upper Bound</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getLowerBound
 * <em>Lower Bound</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getContextType
 * <em>Context Type</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getTypeImage
 * <em>Type Image</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getTypeLabel
 * <em>Type Label</em>}</li>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getTypeDescription
 * <em>Type Description</em>}</li>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.EFeatureContextImpl#getFeatureSequenceNumber
 * <em>Feature Sequence Number</em>}</li>
 * </ul>
 * </p>
 * 
 * @generated
 */
public class EFeatureContextImpl extends ContextEntityImpl implements EFeatureContext {
	/**
	 * The default value of the '{@link #getEFeatureName() <em>EFeature Name</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getEFeatureName()
	 * @generated
	 * @ordered
	 */
	protected static final String EFEATURE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEFeatureName() <em>EFeature Name</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getEFeatureName()
	 * @generated
	 * @ordered
	 */
	protected String eFeatureName = EFEATURE_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getContextPropertyName() <em>Context Property Name</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getContextPropertyName()
	 * @generated
	 * @ordered
	 */
	protected static final String CONTEXT_PROPERTY_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContextPropertyName() <em>Context Property Name</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getContextPropertyName()
	 * @generated
	 * @ordered
	 */
	protected String contextPropertyName = CONTEXT_PROPERTY_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #isEncrypted() <em>Encrypted</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isEncrypted()
	 * @generated
	 * @ordered
	 */
	protected static final boolean ENCRYPTED_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isEncrypted() <em>Encrypted</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isEncrypted()
	 * @generated
	 * @ordered
	 */
	protected boolean encrypted = ENCRYPTED_EDEFAULT;

	/**
	 * The default value of the '{@link #isTreatTransient() <em>Treat Transient</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isTreatTransient()
	 * @generated
	 * @ordered
	 */
	protected static final boolean TREAT_TRANSIENT_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isTreatTransient() <em>Treat Transient</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isTreatTransient()
	 * @generated
	 * @ordered
	 */
	protected boolean treatTransient = TREAT_TRANSIENT_EDEFAULT;

	/**
	 * The default value of the '{@link #getEType() <em>EType</em>}' attribute. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @see #getEType()
	 * @generated
	 * @ordered
	 */
	protected static final String ETYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEType() <em>EType</em>}' attribute. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @see #getEType()
	 * @generated
	 * @ordered
	 */
	protected String eType = ETYPE_EDEFAULT;

	/**
	 * The default value of the '{@link #getETypePkg() <em>EType Pkg</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getETypePkg()
	 * @generated
	 * @ordered
	 */
	protected static final String ETYPE_PKG_EDEFAULT = "http://www.eclipse.org/emf/2002/Ecore";

	/**
	 * The cached value of the '{@link #getETypePkg() <em>EType Pkg</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getETypePkg()
	 * @generated
	 * @ordered
	 */
	protected String eTypePkg = ETYPE_PKG_EDEFAULT;

	/**
	 * The default value of the '{@link #getDefaultValueLiteral() <em>Default Value Literal</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getDefaultValueLiteral()
	 * @generated
	 * @ordered
	 */
	protected static final String DEFAULT_VALUE_LITERAL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDefaultValueLiteral() <em>Default Value Literal</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getDefaultValueLiteral()
	 * @generated
	 * @ordered
	 */
	protected String defaultValueLiteral = DEFAULT_VALUE_LITERAL_EDEFAULT;

	/**
	 * The default value of the '{@link #isMultiple() <em>Multiple</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isMultiple()
	 * @generated
	 * @ordered
	 */
	protected static final boolean MULTIPLE_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isMultiple() <em>Multiple</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isMultiple()
	 * @generated
	 * @ordered
	 */
	protected boolean multiple = MULTIPLE_EDEFAULT;

	/**
	 * The default value of the '{@link #isContainment() <em>Containment</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isContainment()
	 * @generated
	 * @ordered
	 */
	protected static final boolean CONTAINMENT_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isContainment() <em>Containment</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isContainment()
	 * @generated
	 * @ordered
	 */
	protected boolean containment = CONTAINMENT_EDEFAULT;

	/**
	 * The default value of the '{@link #isTransient() <em>Transient</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isTransient()
	 * @generated
	 * @ordered
	 */
	protected static final boolean TRANSIENT_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isTransient() <em>Transient</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #isTransient()
	 * @generated
	 * @ordered
	 */
	protected boolean transient_ = TRANSIENT_EDEFAULT;

	/**
	 * The default value of the '{@link #getUpperBound() <em>Upper Bound</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getUpperBound()
	 * @generated
	 * @ordered
	 */
	protected static final int UPPER_BOUND_EDEFAULT = 1;

	/**
	 * The cached value of the '{@link #getUpperBound() <em>Upper Bound</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getUpperBound()
	 * @generated
	 * @ordered
	 */
	protected int upperBound = UPPER_BOUND_EDEFAULT;

	/**
	 * The default value of the '{@link #getLowerBound() <em>Lower Bound</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getLowerBound()
	 * @generated
	 * @ordered
	 */
	protected static final int LOWER_BOUND_EDEFAULT = 1;

	/**
	 * The cached value of the '{@link #getLowerBound() <em>Lower Bound</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getLowerBound()
	 * @generated
	 * @ordered
	 */
	protected int lowerBound = LOWER_BOUND_EDEFAULT;

	/**
	 * The default value of the '{@link #getContextType() <em>Context Type</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getContextType()
	 * @generated
	 * @ordered
	 */
	protected static final String CONTEXT_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContextType() <em>Context Type</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getContextType()
	 * @generated
	 * @ordered
	 */
	protected String contextType = CONTEXT_TYPE_EDEFAULT;

	/**
	 * The default value of the '{@link #getTypeImage() <em>Type Image</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getTypeImage()
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_IMAGE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeImage() <em>Type Image</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getTypeImage()
	 * @generated
	 * @ordered
	 */
	protected String typeImage = TYPE_IMAGE_EDEFAULT;

	/**
	 * The default value of the '{@link #getTypeLabel() <em>Type Label</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getTypeLabel()
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_LABEL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeLabel() <em>Type Label</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getTypeLabel()
	 * @generated
	 * @ordered
	 */
	protected String typeLabel = TYPE_LABEL_EDEFAULT;

	/**
	 * The default value of the '{@link #getTypeDescription() <em>Type Description</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getTypeDescription()
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeDescription() <em>Type Description</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getTypeDescription()
	 * @generated
	 * @ordered
	 */
	protected String typeDescription = TYPE_DESCRIPTION_EDEFAULT;

	/**
	 * The default value of the '{@link #getFeatureSequenceNumber() <em>Feature Sequence Number</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getFeatureSequenceNumber()
	 * @generated
	 * @ordered
	 */
	protected static final int FEATURE_SEQUENCE_NUMBER_EDEFAULT = -1;

	/**
	 * The cached value of the '{@link #getFeatureSequenceNumber() <em>Feature Sequence Number</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see #getFeatureSequenceNumber()
	 * @generated
	 * @ordered
	 */
	protected int featureSequenceNumber = FEATURE_SEQUENCE_NUMBER_EDEFAULT;

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	protected EFeatureContextImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.EFEATURE_CONTEXT;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getEFeatureName() {
		return eFeatureName;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setEFeatureName(String newEFeatureName) {
		String oldEFeatureName = eFeatureName;
		eFeatureName = newEFeatureName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					4, oldEFeatureName, eFeatureName));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getContextPropertyName() {
		return contextPropertyName;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setContextPropertyName(String newContextPropertyName) {
		String oldContextPropertyName = contextPropertyName;
		contextPropertyName = newContextPropertyName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					5,
					oldContextPropertyName, contextPropertyName));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setEncrypted(boolean newEncrypted) {
		boolean oldEncrypted = encrypted;
		encrypted = newEncrypted;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					6, oldEncrypted, encrypted));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public boolean isTreatTransient() {
		return treatTransient;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setTreatTransient(boolean newTreatTransient) {
		boolean oldTreatTransient = treatTransient;
		treatTransient = newTreatTransient;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					7, oldTreatTransient,
					treatTransient));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getEType() {
		return eType;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setEType(String newEType) {
		String oldEType = eType;
		eType = newEType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					8, oldEType, eType));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getETypePkg() {
		return eTypePkg;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setETypePkg(String newETypePkg) {
		String oldETypePkg = eTypePkg;
		eTypePkg = newETypePkg;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					9, oldETypePkg, eTypePkg));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getDefaultValueLiteral() {
		return defaultValueLiteral;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setDefaultValueLiteral(String newDefaultValueLiteral) {
		String oldDefaultValueLiteral = defaultValueLiteral;
		defaultValueLiteral = newDefaultValueLiteral;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					10,
					oldDefaultValueLiteral, defaultValueLiteral));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setMultiple(boolean newMultiple) {
		boolean oldMultiple = multiple;
		multiple = newMultiple;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					11, oldMultiple, multiple));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public boolean isContainment() {
		return containment;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setContainment(boolean newContainment) {
		boolean oldContainment = containment;
		containment = newContainment;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					12, oldContainment, containment));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public boolean isTransient() {
		return transient_;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setTransient(boolean newTransient) {
		boolean oldTransient = transient_;
		transient_ = newTransient;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					13, oldTransient, transient_));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public int getUpperBound() {
		return upperBound;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setUpperBound(int newUpperBound) {
		int oldUpperBound = upperBound;
		upperBound = newUpperBound;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					14, oldUpperBound, upperBound));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public int getLowerBound() {
		return lowerBound;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setLowerBound(int newLowerBound) {
		int oldLowerBound = lowerBound;
		lowerBound = newLowerBound;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					15, oldLowerBound, lowerBound));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getContextType() {
		return contextType;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setContextType(String newContextType) {
		String oldContextType = contextType;
		contextType = newContextType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					16, oldContextType, contextType));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getTypeImage() {
		return typeImage;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setTypeImage(String newTypeImage) {
		String oldTypeImage = typeImage;
		typeImage = newTypeImage;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					17, oldTypeImage, typeImage));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getTypeLabel() {
		return typeLabel;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setTypeLabel(String newTypeLabel) {
		String oldTypeLabel = typeLabel;
		typeLabel = newTypeLabel;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					18, oldTypeLabel, typeLabel));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public String getTypeDescription() {
		return typeDescription;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setTypeDescription(String newTypeDescription) {
		String oldTypeDescription = typeDescription;
		typeDescription = newTypeDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					19, oldTypeDescription,
					typeDescription));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public int getFeatureSequenceNumber() {
		return featureSequenceNumber;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	public void setFeatureSequenceNumber(int newFeatureSequenceNumber) {
		int oldFeatureSequenceNumber = featureSequenceNumber;
		featureSequenceNumber = newFeatureSequenceNumber;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					20,
					oldFeatureSequenceNumber, featureSequenceNumber));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.EFEATURE_CONTEXT__EFEATURE_NAME:
				return getEFeatureName();
			case ContextmapPackage.EFEATURE_CONTEXT__CONTEXT_PROPERTY_NAME:
				return getContextPropertyName();
			case ContextmapPackage.EFEATURE_CONTEXT__ENCRYPTED:
				return isEncrypted() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.EFEATURE_CONTEXT__TREAT_TRANSIENT:
				return isTreatTransient() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.EFEATURE_CONTEXT__ETYPE:
				return getEType();
			case ContextmapPackage.EFEATURE_CONTEXT__ETYPE_PKG:
				return getETypePkg();
			case ContextmapPackage.EFEATURE_CONTEXT__DEFAULT_VALUE_LITERAL:
				return getDefaultValueLiteral();
			case ContextmapPackage.EFEATURE_CONTEXT__MULTIPLE:
				return isMultiple() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTAINMENT:
				return isContainment() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.EFEATURE_CONTEXT__TRANSIENT:
				return isTransient() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.EFEATURE_CONTEXT__UPPER_BOUND:
				return new Integer(getUpperBound());
			case ContextmapPackage.EFEATURE_CONTEXT__LOWER_BOUND:
				return new Integer(getLowerBound());
			case ContextmapPackage.EFEATURE_CONTEXT__CONTEXT_TYPE:
				return getContextType();
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_IMAGE:
				return getTypeImage();
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_LABEL:
				return getTypeLabel();
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_DESCRIPTION:
				return getTypeDescription();
			case ContextmapPackage.EFEATURE_CONTEXT__FEATURE_SEQUENCE_NUMBER:
				return new Integer(getFeatureSequenceNumber());
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ContextmapPackage.EFEATURE_CONTEXT__EFEATURE_NAME:
				setEFeatureName((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTEXT_PROPERTY_NAME:
				setContextPropertyName((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__ENCRYPTED:
				setEncrypted(((Boolean) newValue).booleanValue());
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TREAT_TRANSIENT:
				setTreatTransient(((Boolean) newValue).booleanValue());
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__ETYPE:
				setEType((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__ETYPE_PKG:
				setETypePkg((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__DEFAULT_VALUE_LITERAL:
				setDefaultValueLiteral((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__MULTIPLE:
				setMultiple(((Boolean) newValue).booleanValue());
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTAINMENT:
				setContainment(((Boolean) newValue).booleanValue());
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TRANSIENT:
				setTransient(((Boolean) newValue).booleanValue());
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__UPPER_BOUND:
				setUpperBound(((Integer) newValue).intValue());
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__LOWER_BOUND:
				setLowerBound(((Integer) newValue).intValue());
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTEXT_TYPE:
				setContextType((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_IMAGE:
				setTypeImage((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_LABEL:
				setTypeLabel((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_DESCRIPTION:
				setTypeDescription((String) newValue);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__FEATURE_SEQUENCE_NUMBER:
				setFeatureSequenceNumber(((Integer) newValue).intValue());
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ContextmapPackage.EFEATURE_CONTEXT__EFEATURE_NAME:
				setEFeatureName(EFEATURE_NAME_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTEXT_PROPERTY_NAME:
				setContextPropertyName(CONTEXT_PROPERTY_NAME_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__ENCRYPTED:
				setEncrypted(ENCRYPTED_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TREAT_TRANSIENT:
				setTreatTransient(TREAT_TRANSIENT_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__ETYPE:
				setEType(ETYPE_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__ETYPE_PKG:
				setETypePkg(ETYPE_PKG_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__DEFAULT_VALUE_LITERAL:
				setDefaultValueLiteral(DEFAULT_VALUE_LITERAL_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__MULTIPLE:
				setMultiple(MULTIPLE_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTAINMENT:
				setContainment(CONTAINMENT_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TRANSIENT:
				setTransient(TRANSIENT_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__UPPER_BOUND:
				setUpperBound(UPPER_BOUND_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__LOWER_BOUND:
				setLowerBound(LOWER_BOUND_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTEXT_TYPE:
				setContextType(CONTEXT_TYPE_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_IMAGE:
				setTypeImage(TYPE_IMAGE_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_LABEL:
				setTypeLabel(TYPE_LABEL_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_DESCRIPTION:
				setTypeDescription(TYPE_DESCRIPTION_EDEFAULT);
				return;
			case ContextmapPackage.EFEATURE_CONTEXT__FEATURE_SEQUENCE_NUMBER:
				setFeatureSequenceNumber(FEATURE_SEQUENCE_NUMBER_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ContextmapPackage.EFEATURE_CONTEXT__EFEATURE_NAME:
				return EFEATURE_NAME_EDEFAULT == null ? eFeatureName != null : !EFEATURE_NAME_EDEFAULT
					.equals(eFeatureName);
			case ContextmapPackage.EFEATURE_CONTEXT__CONTEXT_PROPERTY_NAME:
				return CONTEXT_PROPERTY_NAME_EDEFAULT == null ? contextPropertyName != null
					: !CONTEXT_PROPERTY_NAME_EDEFAULT.equals(contextPropertyName);
			case ContextmapPackage.EFEATURE_CONTEXT__ENCRYPTED:
				return encrypted != ENCRYPTED_EDEFAULT;
			case ContextmapPackage.EFEATURE_CONTEXT__TREAT_TRANSIENT:
				return treatTransient != TREAT_TRANSIENT_EDEFAULT;
			case ContextmapPackage.EFEATURE_CONTEXT__ETYPE:
				return ETYPE_EDEFAULT == null ? eType != null : !ETYPE_EDEFAULT.equals(eType);
			case ContextmapPackage.EFEATURE_CONTEXT__ETYPE_PKG:
				return ETYPE_PKG_EDEFAULT == null ? eTypePkg != null : !ETYPE_PKG_EDEFAULT
					.equals(eTypePkg);
			case ContextmapPackage.EFEATURE_CONTEXT__DEFAULT_VALUE_LITERAL:
				return DEFAULT_VALUE_LITERAL_EDEFAULT == null
					? defaultValueLiteral != null
					: !DEFAULT_VALUE_LITERAL_EDEFAULT.equals(defaultValueLiteral);
			case ContextmapPackage.EFEATURE_CONTEXT__MULTIPLE:
				return multiple != MULTIPLE_EDEFAULT;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTAINMENT:
				return containment != CONTAINMENT_EDEFAULT;
			case ContextmapPackage.EFEATURE_CONTEXT__TRANSIENT:
				return transient_ != TRANSIENT_EDEFAULT;
			case ContextmapPackage.EFEATURE_CONTEXT__UPPER_BOUND:
				return upperBound != UPPER_BOUND_EDEFAULT;
			case ContextmapPackage.EFEATURE_CONTEXT__LOWER_BOUND:
				return lowerBound != LOWER_BOUND_EDEFAULT;
			case ContextmapPackage.EFEATURE_CONTEXT__CONTEXT_TYPE:
				return CONTEXT_TYPE_EDEFAULT == null ? contextType != null : !CONTEXT_TYPE_EDEFAULT
					.equals(contextType);
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_IMAGE:
				return TYPE_IMAGE_EDEFAULT == null ? typeImage != null : !TYPE_IMAGE_EDEFAULT
					.equals(typeImage);
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_LABEL:
				return TYPE_LABEL_EDEFAULT == null ? typeLabel != null : !TYPE_LABEL_EDEFAULT
					.equals(typeLabel);
			case ContextmapPackage.EFEATURE_CONTEXT__TYPE_DESCRIPTION:
				return TYPE_DESCRIPTION_EDEFAULT == null
					? typeDescription != null
					: !TYPE_DESCRIPTION_EDEFAULT.equals(typeDescription);
			case ContextmapPackage.EFEATURE_CONTEXT__FEATURE_SEQUENCE_NUMBER:
				return featureSequenceNumber != FEATURE_SEQUENCE_NUMBER_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (eFeatureName: ");
		result.append(eFeatureName);
		result.append(", contextPropertyName: ");
		result.append(contextPropertyName);
		result.append(", encrypted: ");
		result.append(encrypted);
		result.append(", treatTransient: ");
		result.append(treatTransient);
		result.append(", eType: ");
		result.append(eType);
		result.append(", eTypePkg: ");
		result.append(eTypePkg);
		result.append(", defaultValueLiteral: ");
		result.append(defaultValueLiteral);
		result.append(", multiple: ");
		result.append(multiple);
		result.append(", containment: ");
		result.append(containment);
		result.append(", transient: ");
		result.append(transient_);
		result.append(", upperBound: ");
		result.append(upperBound);
		result.append(", lowerBound: ");
		result.append(lowerBound);
		result.append(", contextType: ");
		result.append(contextType);
		result.append(", typeImage: ");
		result.append(typeImage);
		result.append(", typeLabel: ");
		result.append(typeLabel);
		result.append(", typeDescription: ");
		result.append(typeDescription);
		result.append(", featureSequenceNumber: ");
		result.append(featureSequenceNumber);
		result.append(')');
		return result.toString();
	}

	/**
	 * Looks up the EFeature type in the generated {@link org.eclipse.emf.ecore.EClass} of the
	 * containing {@link EClassToContextDefinition}.
	 */
	public EClassifier getClassifier() {

		EClassToContextDefinition ctxDef = (EClassToContextDefinition) this.eContainer();
		EStructuralFeature feat = ctxDef.getGeneratedEClass()
			.getEStructuralFeature(this.getEFeatureName());
		EClassifier featType = feat.getEType();
		return featType;

	}

	/**
	 * Dynamic EMF model {@link EFeatureContext} specific implementation to lookup the
	 * {@link EFeatureContext#getTypeDescription()} resource bundle properties key.
	 */
	@Override
	public String getDescriptionKey() {
		String desc = getTypeDescription();
		if (desc == null) {
			desc = new StringBuilder().append(getLabelKey()).append(".desc").toString();
		}
		return desc;
	}

	/**
	 * Dynamic EMF model {@link EFeatureContext} specific implementation to lookup the
	 * {@link EFeatureContext#getTypeLabel()} resource bundle properties key.
	 */
	@Override
	public String getLabelKey() {
		String label = getTypeLabel();
		if (label == null) {
			label = getEFeatureName();
		}
		return label;

	}

} // EFeatureContextImpl
