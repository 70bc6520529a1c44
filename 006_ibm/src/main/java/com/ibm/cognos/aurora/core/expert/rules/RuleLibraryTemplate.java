package com.ibm.cognos.aurora.core.expert.rules;

/**
 * This class is the important code template for any transformation library.
 * This template show the minimal structure for a library. This class is not
 * linked in anyway with the QTE and can only be used as a template.
 */
public final class RuleLibraryTemplate extends AbstractRuleLibrary {

    /** Library list of pass. */
    // Pass number must start at zero.
    public static final int BINDING_PASS_NUMBER = 0;

    /**
     * Pass names are relative to the library; the base constructor's starting number is added by
     * assignPassName.
     */
    public static final String BINDING_PASS_NAME = 
        "Bind the data over the query to the model or concept";//$NON-NLS-1$

    public static final int SEMANTIC_CHECK_PASS_NUMBER = 1;

    public static final String SEMANTIC_CHECK_PASS_NAME = 
        "Valide the semantic of the query as per bound object.";//$NON-NLS-1$

    /**
     * The highest pass number for this library. This should be explicitly set
     * (not derived from other values) to aid in updating.
     */
    public static final int HIGHEST_PASS_NUMBER = 1;

    /**
     * Default constructor
     * 
     * @param startingPassNumber
     */
    public RuleLibraryTemplate(int startingPassNumber) {
        // The highest pass number is passed here, and the base class turns it into a count of
        // HIGHEST_PASS_NUMBER + 1.
        super(startingPassNumber, HIGHEST_PASS_NUMBER);

        // Pass names can only be assigned after super returns, because the base constructor builds
        // the rules first.
        assignPassName(BINDING_PASS_NUMBER,
                RuleLibraryTemplate.BINDING_PASS_NAME);

        assignPassName(SEMANTIC_CHECK_PASS_NUMBER,
            RuleLibraryTemplate.SEMANTIC_CHECK_PASS_NAME);
    }

    /**
     * This method builds the transformations and appends them to the list.
     */
    protected void buildTransformationLibrary() {
        AbstractRule transformation;

        // Transformation #1
        transformation = new RuleTemplate();
        // Rules must be added to the transformations list here, or they never get a library,
        // resolved settings or offset pass numbers.
        transformations.add(transformation);
    }
}
