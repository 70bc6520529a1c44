/*
 * Declares numeric identifiers, all shorts from 100 to 358, that name model properties, attribute
 * values and object or collection kinds. These are the same kind of short that
 * MFWInfo.getInfoForGUID and MFWIndexManager.lookupObjectsByType take, so code can pass these
 * names instead of bare numbers. The class has no state and no methods. Every member is a public
 * static final compile-time constant, so the compiler copies its value into each class that reads
 * it, and a changed value reaches those classes only after they are recompiled as well.
 */
package com.norbevia.mfw4j.framework;

/**
 * Collection of guids available in the model.
 */
final public class MFWGuids
{
	/**
	 * Identifiers are grouped by meaning, not sorted by value, and the number at the end of a name
	 * repeats its value, so the value can be read even where an entry breaks the sequence. Every
	 * field is a short, so a new value above 32767 would not compile without a cast.
	 */
	public static final short IdProp_100 =		100;
	public static final short localeProp_101 =	101;
	public static final short valueProp_102 =	102;

	/**
	 * Lower-case names ending in Prop form the largest group. Most of its values run upward from
	 * 103, but some entries carry much higher numbers, as the next lines show.
	 */
	public static final short nameProp_103 =							103;
	public static final short customPropertyTypeProp_104	=			104;
	public static final short dimensionTypeProp_105	=					105;
	public static final short procedureTypeProp_106	=					106;
	public static final short visibleProp_107	=						107;
	public static final short isFromLinkedSourceProp_108	=			108;
	public static final short externalNameProp_109	=					109;
	public static final short ppdsCodeProp_110	=					    110;
	public static final short datatypeProp_111	=						111;
	public static final short precisionProp_112	=						112;
	public static final short scaleProp_113		=					    113;
	public static final short sizeProp_114		=					    114;
	public static final short displayTypeProp_115	=				    115;
	public static final short nullableProp_116		=		            116;
	public static final short usageProp_117		=					    117;
	public static final short aggregationRuleProp_118	=			    118;
	public static final short regularAggregateProp_119	=               119;
	public static final short applyAggregateProp_120	=               120;
	public static final short semiAggregateProp_121		=               121;
	public static final short collationSequenceNameProp_122		=	    122;
	public static final short originalCollationSequenceNameProp_123=	123;
	public static final short originalEncodingNameProp_124	=           124;
	public static final short collationSequenceLevelProp_125	=       125;
	public static final short promptTypeProp_126	=                   126;
	public static final short promptFilterItemRefProp_127	=           127;
	public static final short promptDisplayItemRefProp_128	=           128;
	public static final short promptCascadeOnRefProp_129	=           129;
	public static final short promptUseItemRefProp_130	=               130;
	public static final short unSortableProp_131	=       131;
	public static final short formatProp_132	=           132;
	public static final short expressionProp_133	=       133;
	/**
	 * unTaggedExpressionProp_317 sits beside expressionProp_133 but holds 317. Code that treated
	 * this block as one contiguous range, for example by testing 103 to 163, would leave it out.
	 */
	public static final short unTaggedExpressionProp_317=   317;
	public static final short MIMETypeProp_134	=           134;
	public static final short currencyProp_135	=           135;
	public static final short sortOnRefProp_136	=           136;
	public static final short dataSourceRefProp_137	=       137;
	public static final short sortProp_138      =	        138;
	public static final short rollupAggregateProp_139	=	139;
	public static final short detailProp_140    =	        140;
	public static final short nalnCalcMemberContextProp_141	=	141;
	public static final short solveOrderProp_142	=		142;
	/**
	 * This entry holds 339, not a value between 142 and 143, even though it is declared between
	 * solveOrderProp_142 and onInaccessibleMemberProp_143.
	 */
	public static final short extendedCalculatedMemberProp_339 = 339;
	public static final short onInaccessibleMemberProp_143	=		143;
	public static final short isHierarchicalProp_144	=			144;
	public static final short refobjProp_145	=					145;
	public static final short levelRefProp_146	=					146;
	/**
	 * aliasTableMapRefProp_283 is declared among the 140s, but its value falls inside the cube
	 * block further down (281 to 293).
	 */
	public static final short aliasTableMapRefProp_283 =			283;
	public static final short hiddenProp_147	=					147;
	public static final short externalOrdinalProp_148	=			148;
	public static final short functionSetIDProp_149	=				149;
	public static final short definitionTypeProp_150	=			150;
	public static final short sqlProp_151	=					    151;
	public static final short autoSummaryProp_152	=				152;
	public static final short generateSQLProp_153	=				153;
	public static final short tableTypeProp_154     =				154;
	public static final short cmSearchPathProp_155	=				155;
	public static final short conformanceRefProp_156	=			156;
	public static final short leftrefobjProp_157	=				157;
	public static final short leftmincardProp_158	=				158;
	public static final short leftmaxcardProp_159	=				159;
	/**
	 * These two values, 344 and 353, are declared between the left entries (157 to 159) and the
	 * right entries (160 to 162). The right entries keep their own consecutive values.
	 */
	public static final short joinFilterTypeProp_344	=			344;
	public static final short fjoAdvancedTypeProp_353	=			353;
	public static final short rightrefobjProp_160	=				160;
	public static final short rightmincardProp_161	=				161;
	public static final short rightmaxcardProp_162	=				162;
	/**
	 * procParamModeProp_181 holds a value from inside the 169 to 197 span used by the group below
	 * whose names lack the Prop ending. A value alone does not tell which group declared it.
	 */
	public static final short procParamModeProp_181	=				181;
	public static final short canonicalNameProp_163     =	        163;
	/**
	 * From here the Prop group continues with values 302 to 349, well past the rest of the group,
	 * and they are interleaved with values used by other groups.
	 */
	public static final short allocationRuleProp_302	=			302;
	public static final short slicerMemberSetProp_303   =	        303;
	public static final short guidProp_304				=			304;
	public static final short lastChangedProp_305	    =			305;
	public static final short lastChangedByProp_306	    =			306;
	public static final short commentProp_307			=			307;
	public static final short numberOfRowsProp_333 =                333;
	public static final short useInJoinPathProp_340 =		        340;
	public static final short orderOfMagnitudeProp_343 =            343;
	public static final short querySubjectUsageProp_345 =           345;
	public static final short useLocalCacheProp_346 =				346;
	public static final short applicationProp_347 =					347;
	public static final short viewrefProp_349 =						349;
	
    /**
     * These names drop the Prop ending but share one number space with the Prop names. No prefix
     * or reserved range sets them apart; only the value does.
     */
    public static final short defaultMemberExternalName_308 =		308;
	public static final short functionId_169		=				169;
	public static final short qosLevel_170	=						170;
	/**
	 * type_172 is one of three constants whose names differ only in their suffix (type_172,
	 * type_315, type_336). Each holds a different value, so the full name decides which one is
	 * meant.
	 */
	public static final short type_172		=						172;
	public static final short displayPath_173		=				173;
	public static final short intrinsic_175		=					175;
	public static final short unique_178		=					178;
	public static final short parameterName_180	=					180;
	/**
	 * value_182 differs from valueProp_102 and value_260. Choosing the wrong one of these similar
	 * names yields a different identifier, not an error.
	 */
	public static final short value_182			=					182;
	public static final short apply_184		=						184;
	public static final short postAutoAggregation_185	=			185;
	public static final short use_188			=					188;
	public static final short filterExpression_189	=				189;
	public static final short summaryFilterLevel_190	=			190;
	public static final short canGroup_196			=				196;
	public static final short identifiesRow_197	=					197;
	public static final short columnDependencyOperator_357	=		357;
	
	/**
	 * This group starts at 202 and mostly climbs in steps, but calculatedMeasureSolveOrder_337
	 * sits inside it. Its value is also separate from solveOrderProp_142 above.
	 */
	public static final short calcType_202		=					202;
	public static final short dimensionRef_207		=				207;
	public static final short calculatedMeasureSolveOrder_337		=337;
	public static final short isUnique_211		=					211;
	public static final short isManual_212		=					212;
	public static final short sort_214	=							214;
	public static final short nullPlacement_215	=					215;
	public static final short rollupType_217		=				217;
	public static final short cardinality_219		=				219;
	public static final short multiRoot_220		=					220;
	public static final short balanced_221		=					221;
	public static final short ragged_222		=					222;
	public static final short sortedHierarchy_223		=			223;
	public static final short parentChild_224		=				224;
	public static final short externalNumberOfLevels_225	=		225;
	public static final short isWideFan_226		=					226;
	public static final short rootMember_227		=				227;
	public static final short rootMUN_229			=				229;
	public static final short rootMemberRollup_230=			230;
	public static final short defaultHierarchy_233	=			233;
	public static final short membersRollup_234	=					234;
	public static final short sortMembersMetadata_235	=			235;
	public static final short sortMembersData_236		=			236;
	public static final short sortMembersAndEnableMrf_237=			237;
	public static final short setOperation_239		=				239;
	public static final short duplicates_240		=				240;
	public static final short targetType_244		=				244;
	public static final short treatAs_245			=				245;
	public static final short relationshipRef_248 =				248;
	public static final short excluded_252		=					252;
	public static final short defaultValue_257		=				257;
	public static final short freshness_348		    =				348;
	/**
	 * key_259 and value_260 are paired with keyRef_262 and valueRef_263 two lines below.
	 * loadAsNeeded_332 and freshness_348 are declared inside this run with values far outside it.
	 */
	public static final short key_259		  =						259;
	public static final short value_260  	 =							260;
	public static final short keyRef_262		=					262;
	public static final short valueRef_263  	 =					263;
	public static final short loadAsNeeded_332		   =		    332;
	public static final short isRoleBased_266		= 				266;
	public static final short isViewBased_352       =				352;
	public static final short includeRule_268  	 =					268;
	public static final short cmDataSource_273  	 =				273;
	public static final short catalog_274			=			    274;
	public static final short schema_275			=				275;
	public static final short cube_276			=					276;
	public static final short interface_277		=                   277;
	/**
	 * The 278 to 281 run is broken by 341, 342 and 351, which are declared here for their meaning
	 * but numbered far higher.
	 */
	public static final short queryProcessing_278	=				278;
	public static final short queryType_279		=				    279;
	public static final short rollupProcessing_280	=				280;
	public static final short transactionAccessMode_341	=			341;
	public static final short transactionStatementMode_342	=		342;
	public static final short nullValueSorting_351 =					351;
	public static final short connectionString_281=                 281;
	public static final short limitedLocalScope_282=				282;
	/**
	 * The cube entries take consecutive values 284 to 291. attributeDimensionsAsProperties_293
	 * follows suppression_292, and sourceType_329 and sourcePath_330 jump ahead.
	 */
	public static final short cubeDescription_284	=            284;
	public static final short cubePath_285=							285;
	public static final short cubeCreatedOn_286  = 					286;
	public static final short cubeDataUpdatedOn_287=				287;
	public static final short cubeSchemaUpdatedOn_288 =				288;
	public static final short cubeIsOptimized_289=					289;
	public static final short cubeDefaultMeasure_290=				290;
	public static final short cubeCurrentPeriod_291	=							291;
	public static final short suppression_292			=			    292;
	public static final short attributeDimensionsAsProperties_293    = 293;
	public static final short sourceType_329 =				329;
	public static final short sourcePath_330 =				330;
	
	/**
	 * isCube_326, cubeType_327 and cubeCMDataSource_328 are consecutive and sit just below
	 * sourceType_329 in value, although they are declared after it.
	 */
	public static final short isCube_326			=		326;
	public static final short cubeType_327			=		327;
	public static final short cubeCMDataSource_328			=		328;
	

	/**
	 * Values 297 to 300 are consecutive, and fixIdsToDefaultLocale_331 joins them by meaning with
	 * a value from much later.
	 */
	public static final short defaultLocale_297		=				297;
	public static final short isNullSuppressionAllowed_298		=	298;
	public static final short isMultiEdgeNullSuppressionAllowed_299 = 299;
	public static final short isAccessToNullSuppressionOptionsAllowed_300	= 300;
	public static final short fixIdsToDefaultLocale_331										= 331;
	
    /**
     * These three values (310 to 312) are separate from COLUMN_313 and TABLE_314 in the upper-case
     * group, which use the next two numbers.
     */
    public static final short columnNameProp_310   =       		        310;
    public static final short tableNameProp_311     =       		    311;
    public static final short columnDataTypeProp_312 =         		    312;
    
    public static final short appliesTo_335					= 			335;
    public static final short type_336							= 336;
    
    /**
     * type_315 holds a value that falls between the physical entries below (313 to 324).
     * invocationType_325 comes right after SUBROUTINE_324.
     */
    public static final short type_315										=						    315;
    public static final short invocationType_325							=						325;
    
	/**
	 * Upper-case names form the object and collection group in the same short space.
	 * MULTILINGUALNAME_164 lies between canonicalNameProp_163 and MULTILINGUALDESCRIPTION_165,
	 * even though those belong to different groups.
	 */
	public static final short MULTILINGUALNAME_164					=			164;
	public static final short MULTILINGUALDESCRIPTION_165	=			165;
	public static final short MULTILINGUALSCREENTIP_166			=		166;
	public static final short CUSTOMPROPERTY_167						=				167;
	public static final short QUERYITEMS_COLLECTION_301				=				301;
	public static final short QOSOVERRIDE_168								=				168;
	public static final short SECURITYOBJECT_171						=				171;
	public static final short ROLE_174							=					174;
	/**
	 * KEY_176 and KEY_194 share the same base name and differ only in their suffix and value, like
	 * the lower-case type and value constants.
	 */
	public static final short KEY_176										=					176;
	public static final short INDEX_177						=						177;
	public static final short PROCPARAMETER_179					=				179;
	public static final short FILTERDEFINITION_183			=			183;
	public static final short PREVIEWFILTER_186				 =				186;
	public static final short SUMMARYFILTER_187				 =				187;
	public static final short SECURITYFILTERDEFINITION_191=				191;
	public static final short BASEDON_192							=					192;
	public static final short DETERMINANT_193			=						193;
	public static final short KEY_194									=					194;
	public static final short ATTRIBUTES_195				  =					195;
	/**
	 * COLUMNDEPENDENCY entries take 354 to 356, and the lower-case columnDependencyOperator_357
	 * takes the next value.
	 */
	public static final short COLUMNDEPENDENCY_354 = 354;
	public static final short COLUMNDEPENDENCYREF_355 = 355;
	public static final short COLUMNDEPENDENCYKEYREF_356 = 356;
	
	/**
	 * In this block, order is by meaning: DATASOURCES_203 and CALCULATION_201 are declared after
	 * HIERARCHIES_205.
	 */
	public static final short QUERYITEM_198					= 198;
	public static final short QUERYITEMFOLDER_199		= 199;
	public static final short FILTER_200								= 200;
	public static final short DIMENSIONS_204			  = 204;
	public static final short HIERARCHIES_205				= 205;
	public static final short DATASOURCES_203				= 203;
	public static final short CALCULATION_201				= 201;
	public static final short AGGREGATERULE_206				= 206;
	public static final short MEASURE_208				= 208;
	public static final short MEASUREFOLDER_209				= 209;
	public static final short LEVEL_210				= 210;
	public static final short SORTITEM_213				= 213;
	public static final short MEMBER_216				= 216;
	/**
	 * CALCULATEDMEMBER_338 sits beside the member entries but numbers next to
	 * calculatedMeasureSolveOrder_337 and extendedCalculatedMemberProp_339.
	 */
	public static final short CALCULATEDMEMBER_338				= 338;
	public static final short HIERARCHY_218				= 218;
	public static final short ROOTCAPTION_228				= 228;
	public static final short HIERARCHYFOLDER_231			= 231;
	/**
	 * HIERARCHYNAMEDSET_358 holds the highest value declared in this class.
	 */
	public static final short HIERARCHYNAMEDSET_358			= 358;
	public static final short DIMENSION_232				= 232;
	public static final short QUERYSUBJECT_238			= 238;
	public static final short QUERYSUBJECTREFS_241			= 241;
	public static final short UPDATESUBJECT_242			= 242;
	public static final short SHORTCUT_243				= 243;
	public static final short RELATIONSHIP_246			= 246;
	public static final short RELATIONSHIPSHORTCUT_247	= 247;
	public static final short SCOPERELATIONSHIP_249	= 249;
	public static final short SCOPE_250					= 250;
	public static final short MEASURESCOPE_251			= 251;
	public static final short FUNCTION_253				= 253;
	public static final short SYNTAXTIP_254				= 254;
	public static final short RESULT_255				= 255;
	public static final short PARAMETERMAP_256			= 256;
	public static final short PARAMETERMAPENTRY_258		= 258;
	public static final short QUERYITEMMAP_261			= 261;
	public static final short PARAMETERMAPS_264			= 264;
	public static final short SECURITYVIEW_265			= 265;
	public static final short SET_267					= 267;
	public static final short FUNCTIONSET_270			= 270;
	public static final short SECURITYVIEWS_271			= 271;
	public static final short DATASOURCE_272			= 272;
	
	/**
	 * NAMESPACE, FOLDER and PROJECT take the consecutive values 294 to 296.
	 */
	public static final short NAMESPACE_294			= 294;
	public static final short FOLDER_295			= 295;
	public static final short PROJECT_296			= 296;
	
	/**
	 * These three values, 318, 350 and 334, are not consecutive. Each is closest in value to
	 * entries from other groups.
	 */
	public static final short MODELDATASECURITYOBJECTS_318			= 318;
	public static final short MODELDATAVIEWREFOBJECTS_350			= 350;
	 public static final short PHYSMDEXTRACTFEEDBACK_334				= 334;
	 
	
    /**
     * The physical entries span 313 to 324, but PHYSICALSOURCES_316 is declared after
     * PHYSICALSOURCE_321, so declaration order again does not follow value.
     */
    public static final short COLUMN_313 						= 313;
    public static final short TABLE_314 						= 314;
    public static final short SCHEMA_319 						= 319;
    public static final short CATALOG_320 						= 320;
    public static final short PHYSICALSOURCE_321					= 321;
    public static final short PHYSICALSOURCES_316			= 316;
    public static final short PROCARGUMENT_322			= 322;
    public static final short PROCRESULT_323			= 323;
    /**
     * SUBROUTINE_324 closes the physical run, and invocationType_325 in the lower-case group takes
     * the next value.
     */
    public static final short SUBROUTINE_324			= 324;



}
