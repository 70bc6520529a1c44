package com.norbevia.xqemoser;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqemoser.time.MoserTimeQuerySubject;
import com.norbevia.xqemoser.time.MoserTimeUtil;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class MoserModuleUtil {

	public static final class ExpressionResolveContext {
		private IMetadata objResolve;
		private ArrayList<IMetadata> parentChain;
		private MoserModule moserModule;
		private String userPassport;
		private Map<String, String> cookiesToMoser;
		private JSONObject jsonDef;
		private String jsonType;
	}

	private static void processSecurityObjects(
			final JSONObject filter,
			MoserQuerySubject qs,
			IMoserModule module,
			List<ExpressionResolveContext> contexts) {

		// if no security object has been
		// defined in the querysubject return with no action.
		if(!filter.containsKey("securityObject")) {
			return;
		}

		JSONObject securityObj = (JSONObject)filter.get("securityObject");
		String filterId = (String) filter.get("identifier");
		String securityObjName = (String) securityObj.get("displayPath");

		JSONArray arrSecurityObj = (JSONArray) securityObj.get("cmSearchPath");

		// for loop processes each security object creating
		// an embedded filter for each object.
		for(Object current : arrSecurityObj) {
			// A fresh list and filter per search path entry gives one embedded filter per security
			// object, each holding exactly one security object.
			ArrayList<ISecurityObject> objs = new ArrayList<ISecurityObject>();

			// Every security object of one filter gets the same name, so each registration below
			// uses the same key and each later one is registered under the earlier one's key.
			String name = qs.uniqueId + "." + filterId;
			MoserEmbeddedFilter eFilter = new MoserEmbeddedFilter(
					module.getMetadataConnection().getNextId(),
					name);
			eFilter.setQuerySubject(qs);

			String fExpression = (String) filter.get("expression");
			if(fExpression !=null) {
				eFilter.setExpression(fExpression);
				eFilter.setDefaultLocale((( MoserModule ) module).getExpressionLocale());
			}

			// Contexts are only collected when a list is passed in; a null list still builds and
			// registers the filters.
			if(contexts != null) {
				ExpressionResolveContext ctx = new ExpressionResolveContext();

				ctx.objResolve = eFilter;
				ctx.parentChain = new ArrayList<IMetadata>();
				ctx.parentChain.add(qs);
				ctx.moserModule = (MoserModule)module;

				contexts.add(ctx);
			}

			objs.add(new MoserSecurityObject(module.getMetadataConnection().getNextId(),
					securityObjName, (String) current));

			eFilter.setSecurityObject(objs);

			qs.addSecurityFilter(eFilter);
			( ( MoserModule ) module ).registerExpressionObject(qs.getUniqueID() + "." + name, eFilter);
		}
	}

	/**
	 * Unknown or null usage values fall back to automatic; the match is case-sensitive, unlike the
	 * select list conversion below.
	 */
	protected static IQuerySubject.QuerySubjectUsageEnum convertQuerySubjectUsageToEnum(String qsUsage) {
		if("bridge".equals(qsUsage)) {
			return IQuerySubject.QuerySubjectUsageEnum.BRIDGE;
		} else if("summaryQuery".equals(qsUsage)) {
			return IQuerySubject.QuerySubjectUsageEnum.SUMMARY_QUERY;
		} else {
			return IQuerySubject.QuerySubjectUsageEnum.AUTOMATIC;
		}
	}

	/**
	 * Matching ignores case, and null or unknown values give automatic.
	 */
	protected static IQuerySubject.SelectListControl convertSelectListControlToEnum(String v) {
		if("usedQueryItems".equalsIgnoreCase(v)) {
			return IQuerySubject.SelectListControl.USEDQUERYITEMS;
		} else if("allQueryItems".equalsIgnoreCase(v)) {
			return IQuerySubject.SelectListControl.ALLQUERYITEMS;
		}
		return IQuerySubject.SelectListControl.AUTOMATIC;
	}

	protected static void processQueryItem(IMoserModule module, 
				MoserQuerySubject qs, 
				JSONArray jQIs, 
				List<ExpressionResolveContext> c, 
				DeterminantDef detDef, 
				boolean bTop, MoserEnv env, FormatConverter fc) 
	{
		for(int i = 0; i < jQIs.size(); ++i) {
			JSONObject jQI = (JSONObject)jQIs.get(i);
			String name = (String)jQI.get("identifier"); 
			
			MoserQueryItem qi = new MoserQueryItem(module.getMetadataConnection().getNextId(), name, i);
			qi.setQuerySubject(qs);
			qi.setParent(qs);
			qs.addQueryItem(qi);
			qi.setDefaultLocale((( MoserModule ) module).getExpressionLocale());
			// The unique id is the query subject id plus the item name, for example "qs1" and
			// "price" give "qs1.price".
			qi.setUniqueID(qs.getUniqueID() + "." + qi.getName());
			qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(qs.getV5UniqueName(), qi.getName()));
			
			initializeQueryItem(module, qi, jQI, qs, c, detDef, bTop, env, fc);
			(( MoserModule ) module).registerExpressionObject(qi.getUniqueID(), qi);
		}
	}

	/**
	 * Returns the nearest query item or calculation at or above obj, or null when a query subject
	 * is met first or the chain ends.
	 */
	public static IMetadata getParentQueryItemOrCalculation(IMetadata obj) {
		IMetadata tmp = obj;
		while(tmp!=null) {
			if(tmp instanceof MoserQueryItem || tmp instanceof MoserCalculation) {
				return tmp;
			} else if(tmp instanceof MoserQuerySubject) {
				return null;
			}
			tmp = tmp.getParentObject();
		}
		return null;
	}

	protected static String getSplitRef(IMetadata obj) {
		if(obj instanceof MoserQueryItem) {
			return ((MoserQueryItem) obj).splitRef;
		} else if (obj instanceof MoserCalculation) {
			return ((MoserCalculation) obj).splitRef;
		}
		return null;
	}

	public static String getUniqueId(IMetadata obj) {
		if(obj instanceof MoserQueryItem) {
			return ((MoserQueryItem) obj).getUniqueID();
		} else if (obj instanceof MoserCalculation) {
			return ((MoserCalculation) obj).getUniqueID();
		}
		return null;
	}

	public static String getV5UniqueName(IMetadata obj) {
		if(obj instanceof MoserQueryItem) {
			return ((MoserQueryItem) obj).getV5UniqueName();
		} else if (obj instanceof MoserCalculation) {
			return ((MoserCalculation) obj).getV5UniqueName();
		}
		return null;
	}

	/**
	 * Only the first split definition is read; an empty ref or "none" in any letter case counts as
	 * no split.
	 */
	protected static String getSplitRefFromSplitDefinition(JSONObject jQI) {
		JSONArray sp = (JSONArray)jQI.get("splitDefinition");
		if(notEmptyArray(sp)) {
			JSONObject aSP = (JSONObject)sp.get(0);
			String spRef = (String)aSP.get("ref");
			if(spRef!=null && !spRef.isEmpty() && !"none".equalsIgnoreCase(spRef)) {
				return spRef;
			}
		}
		return null;
	}

	protected static void processItem(IMoserModule module, 
			MoserQuerySubject qs, 
			JSONArray jITMs, 
			List<ExpressionResolveContext> c, 
			DeterminantDef detDef, 
			boolean bTop,
			IMetadata parentObj,
			MoserEnv env, FormatConverter fc)
	{
		for(int i = 0; i < jITMs.size(); ++i) {
			JSONObject jITM = (JSONObject)jITMs.get(i);

			JSONObject jQI = null;
			JSONObject jDrillGrp = null;
			JSONObject jItemHierarchy = null;
			JSONObject jFilter = null;
			JSONObject jFolder = null;
			JSONObject jCalc = null;

			// Only the last recognized key wins per kind, and the branches below take just one
			// kind per entry, checked in the order query item, calculation, drill group, item
			// hierarchy, filter, folder; an entry holding several kinds uses only the first found.
			for (Iterator<?> itItm = jITM.keySet().iterator(); itItm.hasNext();) {
				String kName = (String)itItm.next();
				Object v = jITM.get(kName);
				if(kName.equals("queryItem")) {
					jQI = (JSONObject)v;
				}
				else if(kName.equals("drillGroup")) {
					jDrillGrp = (JSONObject)v;
				}
				else if(kName.equals("itemHierarchy")) {
					jItemHierarchy = (JSONObject)v;	
				}
				else if(kName.equals("folder")) {
					jFolder = (JSONObject)v;						
				}
				else if(kName.equals("filter")) {
					jFilter = (JSONObject)v;						
				}
				else if(kName.equals("calculation")) {
					jCalc = (JSONObject)v;						
				}
			}

			if(jQI!=null) {
				Boolean isHidden = (Boolean)jQI.get("hidden");
				
				// Walking up from the parent stops at the first query item or calculation, and a
				// query subject ends the walk with null, so nesting is measured only within one
				// query subject.
				IMetadata parentQIorCalc = getParentQueryItemOrCalculation(parentObj);
				String parentSplitRef = getSplitRef(parentQIorCalc);
				if(parentSplitRef != null) { // sub item of a split parent
					// A split reference with exactly two dot-separated parts makes this item a
					// transient runtime time calculation; any other shape adds nothing for this
					// item.
					String[] nameParts = parentSplitRef.split("\\.");
					if(nameParts.length==2) {
						// runtime time hierarchy item
						MoserCalculation calc = MoserTimeUtil.initializeItemCalculation(module, qs, jQI, parentQIorCalc, i);
						calc.isRelativeTime = Boolean.TRUE; 
	            
						if(Boolean.TRUE.equals(isHidden)) {
							calc.setIsHidden(true);
						}	
						calc.setIsTransient(true);
						qs.calculations.add(calc);	
					}
				} 
				else {
					
					boolean bcalc = isPostAggregateCalculation(jQI);
					// An item that is not a post-aggregate calculation is still treated as one
					// when its full unique id, parent item or calculation id plus identifier (or
					// query subject id plus identifier), is listed in the determinant's
					// calculation ids.
					if(!bcalc && (detDef.calcUniqueIds != null)) {
						String qiId = (String)jQI.get("identifier");
						String qiUId = null;
						if(parentQIorCalc != null) {
							qiUId = getUniqueId(parentQIorCalc) + "." + qiId;
						} else {
							qiUId = qs.getUniqueID() + "." + qiId;
						}
						bcalc = detDef.calcUniqueIds.contains(qiUId);
					}
					
					if(!bcalc) {
						String name = (String)jQI.get("identifier");
						MoserQueryItem qi = new MoserQueryItem(module.getMetadataConnection().getNextId(), name, i);
						
						if(Boolean.TRUE.equals(isHidden)) {
							qi.setIsHidden(true);
						}				
						
						qi.setQuerySubject(qs);
						qs.addQueryItem(qi);

						qi.setDefaultLocale((( MoserModule ) module).getExpressionLocale());
						
						if(parentObj!=null) {
							qi.setParent(parentObj);
						} else {
							qi.setParent(qs);
						}

						// Nested items take their ids from the enclosing item or calculation, not
						// from the folder, so folders never appear in unique ids or v5 unique
						// names.
						if(parentQIorCalc != null) {
							qi.setUniqueID(getUniqueId(parentQIorCalc) + "." + qi.getName());
							qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(
									getV5UniqueName(parentQIorCalc),
									qi.getName()));
						}
						else {
							qi.setUniqueID(qs.getUniqueID() + "." + qi.getName());
							
							qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName((qs.getV5UniqueName()), qi.getName()));
						}
						
						initializeQueryItem(module, qi, jQI, qs, c, detDef, bTop, env, fc);
						(( MoserModule ) module).registerExpressionObject(qi.getUniqueID(), qi);
					} 
					else {
						MoserCalculation calc = MoserTimeUtil.initializeItemCalculation(module, qs, jQI, parentQIorCalc, i);
						
						if(Boolean.TRUE.equals(isHidden)) {
							calc.setIsHidden(true);
						}	
						
						qs.calculations.add(calc);
						calc.usage = (String)jQI.get("usage");
						calc.splitRef = getSplitRefFromSplitDefinition(jQI);
						String fmt = (String)jQI.get("format");
						if(fmt!=null) {
							String xmlFormat = convertJSONFormatToXMLFormat(fc, fmt, ( ( MoserModule ) module ).getExpressionLocale());
							if(xmlFormat!=null && !xmlFormat.isEmpty()) {
									calc.format = xmlFormat;
							}
						}
						JSONArray childJItem = (JSONArray)jQI.get("item");
						if(notEmptyArray(childJItem)) {
							// Children of a calculation are processed with bTop false, so
							// calculated members are only built for top-level items.
							processItem(module, qs, childJItem, c, detDef, false, calc, env, fc);
						}
					}
				}
			} 
			else if(jCalc!=null) {
				// Stand-alone calculations are built without a query subject or parent and added
				// to the module rather than to the query subject.
				MoserCalculation calc = MoserTimeUtil.initializeItemCalculation(module, null, jCalc, null, i);
				
				Boolean isHidden = (Boolean)jCalc.get("hidden");
				if(Boolean.TRUE.equals(isHidden)) {
					calc.setIsHidden(true);
				}	
	            
				(( MoserModule ) module).addCalculation(calc);
				calc.usage = (String)jCalc.get("usage");
			}
			else if(jDrillGrp!=null) {
				String dimName = qs.getName() + "_" + (String)jDrillGrp.get("identifier");
				MoserDimension dim = new MoserDimension(module.getMetadataConnection().getNextId(), dimName);
				
				ExpressionResolveContext ctx = new ExpressionResolveContext();

				ctx.objResolve = dim;
				ctx.parentChain = new ArrayList<IMetadata>();
				ctx.parentChain.add(qs);
				ctx.moserModule = ( ( MoserModule ) module );
				ctx.jsonDef = jDrillGrp;
				ctx.jsonType = "drillGroup";
				c.add(ctx);
			}
			else if(jItemHierarchy!=null) {
				String dimName = qs.getName() + "_" + (String)jItemHierarchy.get("identifier");
				MoserDimension dim = new MoserDimension(module.getMetadataConnection().getNextId(), dimName);
				
				ExpressionResolveContext ctx = new ExpressionResolveContext();

				ctx.objResolve = dim;
				ctx.parentChain = new ArrayList<IMetadata>();
				ctx.parentChain.add(qs);
				ctx.moserModule = ( ( MoserModule ) module );
				ctx.jsonDef = jItemHierarchy;
				ctx.jsonType = "itemHierarchy";
				c.add(ctx);
			} else if (jFilter != null) {
				MoserTimeUtil.initializeItemFilter(module, qs, jFilter, parentObj, i);
			} else if (jFolder != null) {
				String folderName = (String) jFolder.get("identifier");

				MoserQueryItemFolder newParentQIFld = new MoserQueryItemFolder(module.getMetadataConnection().getNextId(), folderName, i);
				newParentQIFld.setQuerySubject(qs);
				qs.addQueryItemFolder(newParentQIFld);
				
				if(parentObj!=null) {
					newParentQIFld.setParent(parentObj);
				} else {
					newParentQIFld.setParent(qs);
				}
			
				JSONArray jItems = (JSONArray) jFolder.get("item");
				if (jItems != null) {
					processItem(module, qs, jItems, c, detDef, bTop, newParentQIFld, env, fc);
				}
			}
		}
	}

	protected static boolean isPostAggregateCalculation(JSONObject jQI) {
		String regAgg = (String)jQI.get("regularAggregate"); // "calculated" is on post aggregate
		return "calculated".equalsIgnoreCase(regAgg);
	}


	protected static void initializeQueryItem(IMoserModule module, 
			MoserQueryItem qi, 
			JSONObject jQI, 
			MoserQuerySubject qs,
			List<ExpressionResolveContext> c,
			DeterminantDef det,
			boolean bTop, MoserEnv env, 
			FormatConverter fc)
	{						
		JSONObject facetDef = null;
		String expr = null;
		String ref = null;
		JSONArray calcMembers = null;
		FormatConverter converter = null;
		JSONArray jItems = null;

		for (Iterator<?> itQICfgs = jQI.keySet().iterator(); itQICfgs.hasNext();) {
			String kName = (String)itQICfgs.next();
			Object v = jQI.get(kName);

			if(v==null) {
				continue;
			}

			if(kName.equals("usage")) {	
				qi.setUsage((String)v);
			} else if(kName.equals("datatype")) {	

				// Type names are lower-cased with English rules so the mapping does not depend on
				// the default locale; an unmapped type falls back to varchar(2000).
				String dtTxt = ((String)v).toLowerCase(Locale.ENGLISH);
				IDataType dt = DataTypeFactory.getType(getSQLDataTypeFromJMDDataType(dtTxt));
				if (dt == null)
					dt = DataTypeFactory.getType("varchar(2000)");

				qi.setDataType(dt);
			} else if(kName.equals("nullable")) {
				Boolean isNullable = (Boolean)v;
				qi.setIsNullable(isNullable);
			} else if(kName.equals("ref")) {
				ref = (String)v;
			} else if(kName.equals("expression")) {
				expr = (String)v;
			} else if(kName.equals("regularAggregate")) {
				qi.setRegularAggregate((String)v);
			} else if(kName.equals("label")) {
				qi.setLabel((String)v);
			} else if(kName.equals("format")) {
				final String xmlFormat = convertJSONFormatToXMLFormat(fc, (String) v, ((MoserModule) module).getExpressionLocale());

				if (xmlFormat != null && !xmlFormat.isEmpty()) {
					qi.setFormat(xmlFormat);
				}
			} else if(kName.equals("facetDefinition")) {
				facetDef = (JSONObject)v;
			} else if(kName.equals("calculatedMember")) {
				calcMembers = (JSONArray)v;
			} else if(kName.equals("externalName")) {
				qi.setUniqueName((String)v);
			} else if(kName.equals("splitDefinition")) {
				JSONArray sp = (JSONArray)v;
				if(notEmptyArray(sp)) {
					JSONObject aSP = (JSONObject)sp.get(0);
					qi.setSplitRef((String)aSP.get("ref"));
					// A single-part split reference is resolved later through the expression
					// context list, while two-part references are left to the time hierarchy
					// handling.
					String[] nameParts = qi.splitRef.split("\\.");
					if(nameParts.length==1) {
						ExpressionResolveContext ctx = registerQueryItemToResolve(c, qi, qs, module);
						ctx.jsonType = "splitDefinition";
					}
				}
			} else if(kName.equals("item")) {
				jItems = (JSONArray)v;
			}
		} //ignoring other keys

		qi.setOriginalExpression(expr);

		// The facet is only resolved for items with a non-blank ref or expression; otherwise a
		// facet definition is kept as is only for embedded modules.
		if(((ref!=null && !ref.trim().isEmpty())) || ((expr!=null && !expr.trim().isEmpty()))) {
			processRefOrExpressionInQueryItem(module, qi, ref, expr, qs, c, det, env);
			resolveFacet(qi.usage, qi.datatype, qi, facetDef, qs, module, c);
		} else if(facetDef!=null && module.getModuleType()==IMoserModule.ModuleType.EMBEDDED) {
			qi.facetDefinition = facetDef;
		}

		// Time query subjects handle calculated members through the time utility whatever bTop is.
		if(qs instanceof MoserTimeQuerySubject) {
			MoserTimeUtil.initializeTimePeriod(module, (MoserTimeQuerySubject)qs, qi, calcMembers);		
		} else if(bTop && calcMembers!=null && calcMembers.size()>0) {
			boolean bCalculatedMember = true;
			
			// On a fact item the members belong to the item itself; otherwise they go to the
			// hierarchy of the item's level, created if missing.
			if(MetadataConstants.FACT.equals(qi.getUsage())) {
				bCalculatedMember = false;
			}
			
			MoserLevel lvl = null;
			MoserHierarchy hier = null;
			if(bCalculatedMember) {
				lvl = qi.getOrCreateLevel();
				hier = (MoserHierarchy)lvl.getHierarchy();
			}
			for(int i = 0; i < calcMembers.size(); ++i) {
				JSONObject calc = (JSONObject)calcMembers.get(i);
				String calcId = (String)calc.get("identifier");
				MoserMember cMember = new MoserMember(module.getMetadataConnection().getNextId(), calcId);
				cMember.expr = (String)calc.get("expression");
				
				if(bCalculatedMember) {
					hier.calculatedMembers.add(cMember);
					cMember.hier = hier;
					// For example hierarchy "[h]" and member "m1" give "[h].m1", while the unique
					// id is always built from the item, as "qs1.price.m1".
					cMember.v5UniqueName = hier.getV5UniqueName() + "." + calcId;
				} else {
					cMember.ownerQueryItem = qi;
					cMember.v5UniqueName = qi.getV5UniqueName() + "." + calcId;
				}
				cMember.uniqueId = qi.getUniqueID() + "." + calcId;
				
				
				(( MoserModule ) module).registerExpressionObject(cMember.getUniqueID(), cMember);				
				
                String label = (String)calc.get("label");
                if(label != null) {
					cMember.caption = label;
                }
			}
		}

		// Child items are processed after this item is fully set up, so their ids can be built
		// from its unique id.
		if(notEmptyArray(jItems)) {
			processItem(module, qs, jItems, c, det, false, qi, env, fc);
		}
	}

	/**
	 * Builds the item's facet; enabled may be "true", "automatic" or anything else, which counts
	 * as false, and when absent it is derived from usage and data type.
	 */
	protected static void resolveFacet(String usage, IDataType dt, MoserQueryItem qi, JSONObject facetDef, MoserQuerySubject qs, IMoserModule module, List<ExpressionResolveContext> c) {
		Boolean enabled = null;
		JSONObject sortList = null;
		boolean explicitlySetByModeler = false;

		if(facetDef != null) {
			for (Iterator<?> itFCfgs = facetDef.keySet().iterator(); itFCfgs.hasNext();) {
				String kName = (String)itFCfgs.next();
				Object v = facetDef.get(kName);
	
				if(v==null) {
					continue;
				}
	
				if(kName.equals("enabled")) {	
					String sEnabled = (String)v;
					if("true".equals(sEnabled)) {
						enabled = Boolean.TRUE;
						explicitlySetByModeler = true;
					} else if("automatic".equals(sEnabled)) {
						enabled = resolveEnabledByUsageAndDataType(usage, dt);
					} else {
						enabled = Boolean.FALSE;
						explicitlySetByModeler = true;
					}
				} else if(kName.equals("sortList")) {
					sortList = (JSONObject)v;
				}
			}
			if(enabled==null) {
				enabled = resolveEnabledByUsageAndDataType(usage, dt);
			}
		} else {
			enabled = resolveEnabledByUsageAndDataType(usage, dt);
		}
		
		MoserFacet facet;
		// Enabled is compared by identity, which holds here because every path assigns
		// Boolean.TRUE, Boolean.FALSE or the result of the resolver.
		if(enabled==Boolean.FALSE) {
			facet = new MoserFacet(false, Collections.<MoserSortItem>emptyList());
		} else {
			ArrayList<MoserSortItem> sItems = new ArrayList<MoserSortItem>();
			if(sortList!=null && !sortList.isEmpty()) {
				explicitlySetByModeler = true; // a non-empty sort list counts as set by the modeler
				for (Iterator<?> itSortLst = sortList.keySet().iterator(); itSortLst.hasNext();) {
					String kName = (String)itSortLst.next();
					Object v = sortList.get(kName);
	
					if(v==null) {
						continue;
					}
	
					if(kName.equals("sortItem")) {	
						JSONArray lst = (JSONArray)v;
						for(int i = 0; i < lst.size(); ++i) {
							JSONObject jS = (JSONObject)lst.get(i);
							MoserSortItem sortItem = processSortItem(jS, qi, qs, module, c);
							sItems.add(sortItem);
						}
					}
				}
			}
			else {
				// Without an explicit sort list an enabled facet sorts the item itself ascending
				// with nulls last.
				MoserSortItem defaultSort = new MoserSortItem(qi.getUniqueID(), ISortItem.SortType.ASCENDING,
						ISortItem.NullPlacementType.NULL_LAST);
				sItems.add(defaultSort);
			}
			facet = new MoserFacet(true, sItems);
		}
		// Only "true", a value other than "automatic", or a non-empty sort list mark the facet as
		// set by the modeler; "automatic" and missing settings do not.
		if(explicitlySetByModeler) {
			facet.setExplicitlySetByModeler(true);
		}
		qi.setFacet(facet);
	}

	public static Boolean resolveEnabled(IQueryItem qi) {
		String usage = qi.getUsage();
		return isFacetEnabled(qi, usage);
	}

	/**
	 * Usage is checked first; a usage that disables facets returns false without looking at the
	 * data type.
	 */
	protected static Boolean resolveEnabledByUsageAndDataType(String usage, IDataType dt) {
		if(!resolveEnabledByUsage(usage)) { 
			return Boolean.FALSE;
		}
		return resolveEnabledByDataType(dt);
	}

	/**
	 * Holds state for determinant processing; a null set of calculation ids means no item is
	 * forced to become a calculation.
	 */
	private final static class DeterminantDef {
		private boolean bStop;
		private IQuerySubject srcQS;
		private Set<String> srcKeys;
		private Set<String> srcAttrs;
		private TreeSet<IQueryItem> primaryKeyQIs;
		private TreeSet<IQueryItem> attributeQIs;
		private String detName;
		private String userPassport;
		private Map<String, String> cookiesToMoser;
		private Set<String> calcUniqueIds = null;
	}

}
