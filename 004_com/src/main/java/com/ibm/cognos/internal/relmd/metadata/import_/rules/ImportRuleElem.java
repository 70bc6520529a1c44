/*
 * Holds the result-set column positions (record indexes) that metadata import uses to read
 * catalog, schema, object, column, key, index, routine and synonym fields from vendor query
 * records, plus the extraction query and object-selection rules parsed from child XML elements.
 * The constructor picks the starting positions from the rules tag name. Callers may then call
 * setVendorType and setRecordIndexes, which replace many positions when the vendor type's string
 * form contains "generic". createChild must register an extraction element before extractionQuery
 * is called. The anonymous index objects read the shared catalog-support value at call time.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.rules;

import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.VendorAccessRuleElem;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.VendorAccessSql;
import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.VendorAccessSqlCatalogGrain;
import com.ibm.cognos.internal.relmd.vendor.access.rules.sql.ObjectSelectionsInclusionElem;
import com.ibm.cognos.internal.relmd.vendor.rules.RulesElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableView;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.DefaultSchemaImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ForeignKeysImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionRoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.IndexesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProcedureRoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProceduresImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutinesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.TableParametersImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.TablesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.UniqueKeysImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ViewsImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefColumnIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSynonymTargetIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefUniqueKeyIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlColumnsIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlObjectIndexes;
import com.ibm.norbevia.relmd.session.query.rules.AccessibleCatalogsQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;

import java.util.ArrayList;
import java.util.Collection;

/** A composite for the import rules, to encapsulate all import rules elements. */
public class ImportRuleElem extends RulesElem implements TablesImportRules, ViewsImportRules, ColumnsImportRules, UniqueKeysImportRules,
        ForeignKeysImportRules, IndexesImportRules, SynonymsImportRules, FunctionsImportRules, ProceduresImportRules, RoutinesImportRules,
        RoutineArgumentsImportRules, ProcedureRoutineArgumentsImportRules, FunctionRoutineArgumentsImportRules, DefaultSchemaImportRules,
        DefaultCatalogSchemaQueryRules, AccessibleCatalogsQueryRules,SqlObjectImportRules, TableParametersImportRules
{
	/** Record index for import rules name. */
	private int m_nameRecordIndex = -1; // by default unknown ...
	/** Record index for unique key name. */
	private int m_uniqueKeyNameRecordIndex = 4; // by default ...
	/**
	 * Default position of the foreign key name; setRecordIndexes for generic vendors and
	 * importedKeyRulesForGeneric both move it to 12.
	 */
	private int m_foreignKeyNameRecordIndex = 4; // by default ...
	/**
	 * Default position of the index name; generic vendors move it to 6.
	 */
	private int m_indexNameRecordIndex = 4; // by default ...
	/** Record index for import columns datatype. */
	private int m_datatypeRecordIndex = 5; // by default ...
	/**
	 * By default this is the same position as the datatype code (5); only generic vendors separate
	 * them, with the datatype name at 6.
	 */
	private int m_datatypeRecordNameIndex = 5; // by default ...
	/** Record index for import columns length. */
	private int m_lengthRecordIndex = 6; // by default ...
	/** Record index for import columns precision. */
	private int m_precisionRecordIndex = 7; // by default ...
	/** Record index for import columns scale. */
	private int m_scaleRecordIndex = 8; // by default...
	/** Record index for import columns Nullable. */
	private int m_nullableFlagRecordIndex = 9; // by default...
	/** Record index for import columns Default. */
	private int m_defaultValueRecordIndex = 10; // by default...
    /** Record index for import columns collation-sequence. */
    private int m_collationSequenceRecordIndex = 11; // by default...
	/** Record index for parent catalog name. */
	private int m_parentCatalogNameRecordIndex = 1; // by default ...
	/** Record index for parent schema name. */
	private int m_parentSchemaNameRecordIndex = 2; // by default ...
	/** Record index for parent query object name. */
	private int m_queryObjectNameRecordIndex = 3; // by default ...
    /** Record index for parameter mode. */
    private int m_mode = 14; // by default ...
    /** Record index for routine signature. */
    private int m_signatureIndex = 13; // by default ...
    /** Record index for parameter ordinal position. */
    private int m_ordinalPosition = 18; // by default ...
    /**
     * Default data-level position for routine arguments; generic vendors set it to -1, the value
     * these fields use for an unknown position.
     */
    private int m_dataLevel = 17; // by default ...
	/** Target rules for references to this objects columns. */
	private RefColumnIndexes m_refColumnRules;
	/** Rule to find the set of relational metadata elements when performing the import. */
	private VendorAccessRuleElem m_extractionRule;
	/** Collection of object selection inclusion rules. */
	private ArrayList< ObjectSelectionsInclusionElem >		m_objectSelectionsInclusionCollection = new ArrayList< ObjectSelectionsInclusionElem >();
	
	/** Constructor.
	 * @param rulesName the import rules name.
	 */
	public ImportRuleElem(final Database.ECatalogSupport catalogSupport, final String rulesName, final XmlAttributeGroup attributes) {
		// Assigned before any branch below builds an anonymous index object, so their
		// catalogSupport() methods return this value rather than null.
		super(rulesName, attributes);
		m_catalogSupport = catalogSupport;
		// Top-level object rules (tables, views, synonyms, routines, functions, procedures, sql
		// objects) read the name from position 3. Every other rule set, such as columns or keys,
		// reads it from position 4, one past the parent object name at 3.
		if (TAGNAME_tablesImportRules.equals(rulesName)
				|| TAGNAME_viewsImportRules.equals(rulesName)
				|| TAGNAME_synonymsImportRules.equals(rulesName)
				|| TAGNAME_routinesImportRules.equals(rulesName)
				|| TAGNAME_functionsImportRules.equals(rulesName)
				|| TAGNAME_proceduresImportRules.equals(rulesName)
				|| TAGNAME_sqlObjectImportRules.equals(rulesName))
			m_nameRecordIndex = 3;
		else
			m_nameRecordIndex = 4; // default...
		// The description position also comes from the tag name. For example, "tablesImportRules"
		// gives name 3 and description 5, "columnsImportRules" gives name 4 and description 12,
		// and "uniqueKeysImportRules" keeps description at -1 because no branch matches it.
		setDescriptionRecordIndex(rulesName);
		// Only unique keys, synonyms, sql objects and indexes get extra reference positions. For
		// any other tag, m_refColumnRules and m_refSynonymTargetIndexes stay null.
		if (TAGNAME_uniqueKeysImportRules.equals(rulesName)) {
			// Unique key columns carry no catalog or schema of their own (-1). The owning object
			// is at 3, the column name at 5 and its sequence number at 6.
			m_refColumnRules = new RefColumnIndexes() {
				public int refCatalogNameRecordIndex() {
					return -1;
				}
				public int refSchemaNameRecordIndex() {
					return -1;
				}
				public int refQueryObjectRecordIndex() {
					return 3;
				}
				public int refColumnNameRecordIndex() {
					return 5; // SQLForeignKeys-columnName
				}
				public int refColumnSequenceRecordIndex() {
					return 6; // SQLForeignKeys-SequenceNumber
				}
				public Database.ECatalogSupport catalogSupport() {
					return m_catalogSupport;
				}
	        };
		} else if (TAGNAME_synonymsImportRules.equals(rulesName)) {
			// For synonyms, the target object's name is at 7 and its type at 8, and there is no
			// description column (-1).
			final SqlObjectIndexes sqlObjectIndexes = new SqlObjectIndexes()
					{
						public int nameRecordIndex() {
							return 7;
						}
						public int sqlObjectTypeIndex() {
							return 8;
						}
						public int descriptionRecordIndex() {
							return -1;
						}
			};
			// For synonyms, the external host reference is at 4 and the target catalog and schema
			// are at 5 and 6. refTargetObjectIndexes hands back the shared object built just
			// above.
			m_refSynonymTargetIndexes = new RefSynonymTargetIndexes() 
			{
				public int externalHostRefIndex() {
					return 4;
				}
				public int refCatalogNameRecordIndex() {
					return 5;
				}
				public int refSchemaNameRecordIndex() {
					return 6;
				}
				public SqlObjectIndexes refTargetObjectIndexes() {
					return sqlObjectIndexes;
				}
				public Database.ECatalogSupport catalogSupport() {
					return m_catalogSupport;
				}
			};
		} else if (TAGNAME_sqlObjectImportRules.equals(rulesName)) {
	        // Sql objects use the synonym layout shifted by one column: target name 8, type 9, and
	        // a description column at 10.
	        final SqlObjectIndexes sqlObjectIndexes = new SqlObjectIndexes()
	                {
	                    public int nameRecordIndex() {
	                        return 8;
	                    }
	                    public int sqlObjectTypeIndex() {
	                        return 9;
	                    }
	                    public int descriptionRecordIndex() {
	                        return 10;
	                    }
	        };
	        // Host reference 5, catalog 6 and schema 7. Each is one position later than in the
	        // synonym branch.
	        m_refSynonymTargetIndexes = new RefSynonymTargetIndexes() 
	        {
	            public int externalHostRefIndex() {
	                return 5;
	            }
	            public int refCatalogNameRecordIndex() {
	                return 6;
	            }
	            public int refSchemaNameRecordIndex() {
	                return 7;
	            }
	            public SqlObjectIndexes refTargetObjectIndexes() {
	                return sqlObjectIndexes;
	            }
	            public Database.ECatalogSupport catalogSupport() {
	                return m_catalogSupport;
	            }
	        };
		} else if(TAGNAME_indexesImportRules.equals(rulesName)) {
			// Index rules point at the indexed column's source object at 7, 8 and 9, its column
			// name at 10 and its position at 11.
			m_refColumnRules = new RefColumnIndexes() {
				public int refCatalogNameRecordIndex() {
					return 7; // ColumnIndex source query
				}
				public int refSchemaNameRecordIndex() {
					return 8; // ColumnIndex source query
				}
				public int refQueryObjectRecordIndex() {
					return 9; // ColumnIndex source query
				}
				public int refColumnNameRecordIndex() {
					return 10; // ColumnIndex
				}
				public int refColumnSequenceRecordIndex() {
					return 11; // ColumnIndex position
				}
				
				public Database.ECatalogSupport catalogSupport() {
					return m_catalogSupport;
				}
			};
		}
	}

	// Record indexes for generic vendor types only
	public void setRecordIndexes(final String rulesName) {	
		// This method does nothing unless setVendorType has already set a vendor type whose string
		// form contains "generic". Calling it earlier leaves the constructor's positions in place.
		if(m_vendorType == null
				|| m_vendorType.toString().indexOf("generic") == -1)
			return;
		// These assignments replace the constructor's defaults for every generic rule set. For
		// example, columns move to datatype 5, datatype name 6, precision 7, no length (-1), scale
		// 9, nullable 18 and default 13.
		m_datatypeRecordIndex = 5; // by default ...
		m_datatypeRecordNameIndex = 6; // by default ...
		m_precisionRecordIndex = 7; // by default ...
		m_lengthRecordIndex = -1; // by default ...
		m_mode = 5; // by default ...
		m_dataLevel = -1; // by default ...
		m_scaleRecordIndex = 9; // by default...
		m_signatureIndex = -1; // by default ...
		m_nullableFlagRecordIndex = 18; // by default...
		m_defaultValueRecordIndex = 13; // by default...
	    m_collationSequenceRecordIndex = -1; // by default...
		m_uniqueKeyNameRecordIndex = 6; // by default ...
		m_foreignKeyNameRecordIndex = 12; // by default ...
		m_indexNameRecordIndex = 6; // by default ...
        // Generic index records also reorder the uniqueness, storage type and sort order columns,
        // from 5, 6 and 11 to 4, 7 and 10.
        m_isUniqueRecordIndex = 4;
        m_storageTypeRecordIndex = 7;
        m_sortOrderRecordIndex = 10;
        
        // The genericHive vendor type has no catalog column (-1), and the schema stays at 2. A
        // later call to importedKeyRulesForGeneric overwrites both.
        if (m_vendorType == Database.EVendorType.genericHive) {
        	m_parentSchemaNameRecordIndex = 2;
        	m_parentCatalogNameRecordIndex = -1;
        }
                
        // This resets the description to -1 first, so any constructor value not matched by the
        // generic table is dropped.
        setDescriptionRecordIndex4Generic(rulesName);
		// For generic unique keys, the reference columns follow the parent positions 1, 2 and 3,
		// with the column name at 4 and the sequence at 5.
		if (TAGNAME_uniqueKeysImportRules.equals(rulesName)) {
			m_refColumnRules = new RefColumnIndexes() {
				public int refCatalogNameRecordIndex() {
					return 1;
				}
				public int refSchemaNameRecordIndex() {
					return 2;
				}
				public int refQueryObjectRecordIndex() {
					return 3;
				}
				public int refColumnNameRecordIndex() {
					return 4; // columnName
				}
				public int refColumnSequenceRecordIndex() {
					return 5; // SequenceNumber
				}
				
				public Database.ECatalogSupport catalogSupport() {
					return m_catalogSupport;
				}
			};			
		}else if(TAGNAME_indexesImportRules.equals(rulesName)) {
			// Generic index records put the column sequence (8) before the column name (9). This
			// is the reverse of the non-generic layout.
			m_refColumnRules = new RefColumnIndexes() {
				public int refCatalogNameRecordIndex() {
					return 1;
				}
				public int refSchemaNameRecordIndex() {
					return 2;
				}
				public int refQueryObjectRecordIndex() {
					return 3;
				}
				public int refColumnNameRecordIndex() {
					return 9; // refColumnNameRecordIndex
				}
				public int refColumnSequenceRecordIndex() {
					return 8; // refColumnSequenceRecordIndex
				}
				
				public Database.ECatalogSupport catalogSupport() {
					return m_catalogSupport;
				}
			};			
		} else if (TAGNAME_routineArgumentsImportRules.equals(rulesName) ||
				TAGNAME_procedureRoutineArgusImportRules.equals(rulesName) ||
				TAGNAME_functionRoutineArgusImportRules.equals(rulesName)) {
			// Generic routine argument rules override the generic defaults set above. For example,
			// the datatype moves from 5 to 6, precision from 7 to 8, length from -1 to 9, scale
			// from 9 to 10 and nullable from 18 to 12.
			m_nameRecordIndex = 4;
	        m_mode = 5;
	        m_datatypeRecordIndex = 6;
			m_precisionRecordIndex = 8;
			m_lengthRecordIndex = 9;
			m_scaleRecordIndex = 10;
			m_nullableFlagRecordIndex = 12;
		}
	}
	
	public int nameRecordIndex() {
		return m_nameRecordIndex;
	}
	
	public int uniqueKeyNameRecordIndex() {
		return m_uniqueKeyNameRecordIndex;
	}

	public int foreignKeyNameRecordIndex() {
		return m_foreignKeyNameRecordIndex;
	}
	
	public int indexNameRecordIndex() {
		return m_indexNameRecordIndex;
	}
	
	/** Record index for import rules description. */
	private int m_descriptionRecordIndex = -1; // by default ...
	/**
	 * The -1 initializer on the field above runs before the constructor body, so the value chosen
	 * by setDescriptionRecordIndex in the constructor is not overwritten.
	 */
	public int descriptionRecordIndex() {
		return m_descriptionRecordIndex;
	}

	/**
	 * Returns a fixed 4 for every rule set and vendor type. It is independent of the per-kind name
	 * fields.
	 */
	public int keyNameRecordIndex() {
		return 4;
	}
	
	public int parentCatalogNameRecordIndex() {
		return m_parentCatalogNameRecordIndex;
	}

	public int parentSchemaNameRecordIndex() {
		return m_parentSchemaNameRecordIndex;
	}

	public int queryObjectNameRecordIndex() {
		return m_queryObjectNameRecordIndex;
	}
	
	public int tableTypeRecordIndex() {
		return 4;
	}
	
	public int datatypeRecordIndex() {
		return m_datatypeRecordIndex;
	}
	
	public int datatypeRecordNameIndex() {
		return m_datatypeRecordNameIndex;
	}
	
	/**
	 * Backed by the length field: 6 by default, -1 for generic vendors, and 9 for generic routine
	 * argument rules.
	 */
	public int sizeRecordIndex() {
		return m_lengthRecordIndex;
	}
	
	public int precisionRecordIndex() {
		return m_precisionRecordIndex;
	}
	
	public int scaleRecordIndex() {
		return m_scaleRecordIndex;
	}
	
	public int nullableFlagRecordIndex() {
		return m_nullableFlagRecordIndex;
	}
	
	public int defaultValueRecordIndex() {
		return m_defaultValueRecordIndex;
	}
	
	public int collationSequenceRecordIndex() {
		return m_collationSequenceRecordIndex;
	}
	
	/**
	 * Null unless the constructor or setRecordIndexes matched unique key or index rules.
	 */
	public RefColumnIndexes refColumnRules() {
		return m_refColumnRules;
	}
	
	/** Record indexes for the exported columns of a key. */
	public RefColumnIndexes exportedColumnsRules() {
		// Each call builds a new object. Key columns are read from positions 1, 2 and 3 for
		// catalog, schema and object, 5 for the column name and 6 for its sequence.
		RefColumnIndexes refColumnRules = new RefColumnIndexes() {
			public int refCatalogNameRecordIndex() {
				return 1;
			}
			public int refSchemaNameRecordIndex() {
				return 2;
			}
			public int refQueryObjectRecordIndex() {
				return 3;
			}
			public int refColumnNameRecordIndex() {
				return 5; // SQLForeignKeys-columnName
			}
			public int refColumnSequenceRecordIndex() {
				return 6;
			}
			
			public Database.ECatalogSupport catalogSupport() {
				return m_catalogSupport;
			}
		};
		return refColumnRules;
	}
	
	/** Record indexes for the exported columns of a key, for generic vendor types. */
	public RefColumnIndexes exportedColumnsRulesForGeneric() {
		// Each call builds a new object. The generic layout shifts the same five positions to 5
		// through 9.
		RefColumnIndexes refColumnRules = new RefColumnIndexes() {
			public int refCatalogNameRecordIndex() {
				return 5;
			}
			public int refSchemaNameRecordIndex() {
				return 6;
			}
			public int refQueryObjectRecordIndex() {
				return 7;
			}
			public int refColumnNameRecordIndex() {
				return 8; // SQLForeignKeys-columnName
			}
			public int refColumnSequenceRecordIndex() {
				return 9;
			}
			
			public Database.ECatalogSupport catalogSupport() {
				return m_catalogSupport;
			}

		};
		return refColumnRules;
	}
	
	/** Record indexes for the unique key referenced by a foreign key. */
	public RefUniqueKeyIndexes importedKeyRules() {
		// The referenced unique key's object lives at 7, 8 and 9 and its name at 10. Its column
		// name is at 11, while the sequence is read from position 6, outside that run.
		RefUniqueKeyIndexes refKeyRules = new RefUniqueKeyIndexes() {
			public int refCatalogNameRecordIndex() {
				return 7;
			}
			public int refSchemaNameRecordIndex() {
				return 8;
			}
			public int refQueryObjectRecordIndex() {
				return 9;
			}
			public int importedUniqueKeyRefIndex() {
				return 10; // unique-key-name
			}
			public int refColumnNameRecordIndex() {
				return 11; // column query - SQLForeignKeys-PK-columnName
			}
			public int refColumnSequenceRecordIndex() {
				return 6; // column query - SQLForeignKeys-KEY_SEQ
			}
			
			public Database.ECatalogSupport catalogSupport() {
				return m_catalogSupport;
			}

		};
		return refKeyRules;
	}
	

	public int isUniqueRecordIndex() {
		return m_isUniqueRecordIndex;
	}

	public int sortOrderRecordIndex() {
		return m_sortOrderRecordIndex;
	}	

	public int storageTypeRecordIndex() {
		return m_storageTypeRecordIndex;
	}
	
	public int externalHostRefIndex() {
		// Works only for synonym and sql object rules. For any other tag m_refSynonymTargetIndexes
		// is null and this call throws NullPointerException.
		int externalHostRefIndex = m_refSynonymTargetIndexes.externalHostRefIndex();
		return externalHostRefIndex;
	}
	
	public int routineTypeRecordIndex() {
		return 5;
	}

	@Override
	public int signatureIndex() {
		return m_signatureIndex;
	}

	@Override
    public int mode() {
        return m_mode;
    }

	@Override
	public int occurs() {
		// Fixed at 15 for every rule set and vendor type; setRecordIndexes never changes it.
		return 15;
	}

    @Override
    public int ordinalPosition() {
        // Both this default and dataLevelPosition() are 18, and setRecordIndexes changes neither.
        return m_ordinalPosition;
    }

    @Override
    public int dataLevel() {
        return m_dataLevel;
    }

    @Override
    public int dataLevelPosition() {
        return 18;
    }

    /** Creates the vendor access for the extraction rule, by its tag name. */
	public VendorAccess extractionQuery() {
		// Requires that createChild has stored an extraction element; otherwise m_extractionRule
		// is null. Any tag name other than the three listed returns null.
		VendorAccess vendorAccess = null;
		String elemName = m_extractionRule.getTagName();
		if ("sql".equals(elemName)) { //TODO replace by a TAG_ constant
			vendorAccess = new VendorAccessSql(m_extractionRule);
		}
		else if ("catalogGrainSql".equals(elemName)) {
			vendorAccess = new VendorAccessSqlCatalogGrain(m_extractionRule);
		}else if ("javaClass".equals(elemName)) {
			// A "javaClass" element gets the same VendorAccessSql wrapper as a plain "sql"
			// element. Only "catalogGrainSql" gets the catalog-grain variant.
			vendorAccess = new VendorAccessSql(m_extractionRule);
		}
		return vendorAccess;
	}
	
	/** Composite member registration. */
	public XmlElementHandler createChild (final String elemName, final XmlAttributeGroup attributes)
	{
		XmlElementHandler elem = null;
		// A later extraction element replaces the stored one, so only the last of several is used
		// by extractionQuery.
		if ("sql".equals(elemName) || "catalogGrainSql".equals(elemName) || "javaClass".equals(elemName))
		{
			final VendorAccessRuleElem sqlRuleElem = new VendorAccessRuleElem(elemName);
			m_extractionRule = sqlRuleElem;
			elem = sqlRuleElem;
		} // if: sql
		else if ("objectSelectionsInclusion".equals(elemName))
		{
			final ObjectSelectionsInclusionElem inclusion = new ObjectSelectionsInclusionElem(elemName, attributes);
			// Each inclusion element is appended, so repeated elements accumulate in parse order.
			m_objectSelectionsInclusionCollection.add(inclusion);
			elem = inclusion;
		} // if: objectSelectionsInclusion

		// Null for any element name not handled above.
		return elem;
	}

	public Collection< ? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection() {
		// Returns the field's own list, so inclusions added by later createChild calls are visible
		// through it.
		return m_objectSelectionsInclusionCollection;
	}
	
	public SqlColumnsIndexes.EType sqlColumnType() {
		return SqlColumnsIndexes.EType.nativeType;
	}

	@Override
	public boolean hasExtractionFailureFallback() {
		final String attributeValue = attributeValue(ATTRIBUTE_ExtractionFailureFallback);
		// Only a non-null, non-empty attribute counts as a fallback. An empty string gives false
		// here, but extractionFailureFallback still returns it.
		return null != attributeValue && attributeValue.length() > 0;
	}
	
	@Override
	public String extractionFailureFallback() {
		String attributeValue = attributeValue(ATTRIBUTE_ExtractionFailureFallback);
		return attributeValue;
	}

	//  DefaultSchemaImportRules
	@Override
	public int defaultCatalogRecordIndex() {
		// The default catalog and schema rules read positions 1 and 2 regardless of tag name or
		// vendor type.
		return 1;
	}
	@Override
	public int defaultSchemaRecordIndex() {
		return 2;
	}

	// AccessibleCatalogsQueryRules
	@Override
	public int accessibleCatalogRefRecordIndex() {
		return 1;
	}
	
    /**
     * This and the other nested-rule accessors below return null instead of a rule set.
     */
    public ImportRules<TableView> tableViewImportRules() {return null;}

	@Override
	public ImportRules<Table> tablesImportRules() {
		return null;
	}

	@Override
	public ImportRules<View> viewsImportRules() {
		return null;
	}
	@Override
	public ImportRules<StoredProcedure> proceduresImportRules() {
		return null;
	}
	@Override
	public ImportRules<UserDefinedFunction> functionsImportRules() {
		return null;
	}
	@Override
	public ImportRules<Column> columnsImportRules() {
		return null;
	}

	public int refSynonymTargetNameIndex() {
        // Throws NullPointerException unless the constructor handled synonym or sql object rules.
        // That name is 7 for synonyms and 8 for sql objects.
        SqlObjectIndexes refTargetObjectIndexes = m_refSynonymTargetIndexes.refTargetObjectIndexes();
		int refSynonymTargetRecordIndex = refTargetObjectIndexes.nameRecordIndex();
		return refSynonymTargetRecordIndex;
	}
	
	@Override
	public int refCatalogNameRecordIndex() {
		// Reads from the synonym target object, so it gives 5 for synonyms and 6 for sql objects.
		// The same null precondition as externalHostRefIndex applies.
		int refCatalogNameRecordIndex = m_refSynonymTargetIndexes.refCatalogNameRecordIndex();
		return refCatalogNameRecordIndex;
	}

	@Override
	public int refSchemaNameRecordIndex() {
		int refSchemaNameRecordIndex = m_refSynonymTargetIndexes.refSchemaNameRecordIndex();
		return refSchemaNameRecordIndex;
	}
	public SynonymsImportRules synonymsImportRules() {return null;}

	@Override
	public int sqlObjectTypeIndex() {
		// Fixed at 4. The type position inside the synonym target object (8 or 9) comes from
		// refTargetObjectIndexes of that object.
		return 4;
	}

	@Override
	public SqlObjectIndexes refTargetObjectIndexes() {
		// Builds a new object each call with the sql object layout 8, 9 and 10, whatever the tag
		// name. It does not return the object built for synonyms in the constructor.
		SqlObjectIndexes sqlObjectIndexes = new SqlObjectIndexes() {
			public int sqlObjectTypeIndex() {
				return 9;
			}
			public int descriptionRecordIndex() {
				return 10;
			}
			public int nameRecordIndex() {
				return 8;
			}
		};
		return sqlObjectIndexes;
	}

	@Override
	public Database.ECatalogSupport catalogSupport() {
		return m_catalogSupport;
	}

	public final static String TAGNAME_defaultSchemaImportRules = "defaultSchemaImportRules";
	public final static String RECORDINDEXTYPE_KEYNAME = "keyName";
	/**
	 * Static default for key names. keyNameRecordIndex returns its own literal 4 rather than
	 * reading this.
	 */
	public final static int m_keyNameRecordIndex = 4; // by default ...
	public final static String TAGNAME_uniqueKeysImportRules = "uniqueKeysImportRules";
	public final static String TAGNAME_tablesImportRules = "tablesImportRules";
	public final static String TAGNAME_viewsImportRules = "viewsImportRules";
	public final static String TAGNAME_functionsImportRules = "functionsImportRules";
	public final static String TAGNAME_proceduresImportRules = "proceduresImportRules";
	public final static String RECORDINDEXTYPE_REFCATALOG = "refCatalog";
	public final static String RECORDINDEXTYPE_REFSCHEMA = "refSchema";
	public final static String RECORDINDEXTYPE_REFQUERYOBJECT = "refQueryObject";
	public final static String TAGNAME_synonymsImportRules = "synonymsImportRules";
	public final static String RECORDINDEXTYPE_SynonymName = "name";
	public final static int m_synonymNameRecordIndex = 3;

	public final static String TAGNAME_routinesImportRules = "routinesImportRules";
	public final static int m_procedureNameRecordIndex = 3;
	public final static int m_subroutineTypeRecordIndex = 5;
	public final static String RECORDINDEXTYPE_PROCEDURENAME = "procedureName";
	public final static String RECORDINDEXTYPE_SUBROUTINETYPE = "procedureType";
	public final static String PARAMETERNAME = "name";
	public final static String SIGNATUREINDEX = "signatureIndex";
	public final static String ATTRIBUTE_MODE = "mode";
	public final static String OCCURS = "occurs";
	public final static String ORDINAL_POSITION = "ordinalPosition";
	public final static String DATALEVEL = "dataLevel";
	public final static String DATALEVELPOSITION = "dataLevelPosition";
	public final static String TAGNAME_routineArgumentsImportRules = "routineArgumentsImportRules";
    public final static String TAGNAME_procedureRoutineArgusImportRules = "procedureRoutineArgusImportRules";
    public final static String TAGNAME_functionRoutineArgusImportRules = "functionRoutineArgusImportRules";
	
	/** Predefined record index types. */
	public final static String RECORDINDEXTYPE_INDEXNAME = "indexName";
	public final static String RECORDINDEXTYPE_INDEXTYPE = "indexType";
	public final static String RECORDINDEXTYPE_UNIQUEFLAG = "uniqueFlag";
	public final static String RECORDINDEXTYPE_SORTORDER = "sortOrder";
	
	/**
	 * Public and mutable. setRecordIndexes changes these three for generic vendors (to 4, 7 and
	 * 10).
	 */
	public int m_isUniqueRecordIndex = 5;
	public int m_storageTypeRecordIndex = 6;
	public int m_sortOrderRecordIndex = 11;
	public final static String TAGNAME_indexesImportRules = "indexesImportRules";
	
	public final static String RECORDINDEXTYPE_FOREIGNKEYNAME = "foreignKeyName";
	public final static String TAGNAME_foreignKeyImportRules = "foreignKeysImportRules";
	
	/** Predefined record index types. */ 
	public final static String RECORDINDEXTYPE_PARENTCATALOGNAME = "parentCatalog";
	public final static String RECORDINDEXTYPE_PARENTSCHEMANAME = "parentSchema";
	public final static int DEFAULTRECORDINDEX_CATALOGNAME = 1;
	public final static int DEFAULTRECORDINDEX_SCHEMANAME = 2;
	
	public final static int m_columnNameRecordIndex = 4; // by default ...
	public final static int DEFAULTRECORDINDEX_QUERYOBJECTNAME = 3;
	public final static String RECORDINDEXTYPE_PARENTQUERYOBJECT = "parentQueryObject";

	public final static String ATTRIBUTE_ExtractionFailureFallback = "extractionFailureFallback";

	/** Predefined record index types. */
	public final static String RECORDINDEXTYPE_COLUMNNAME = "columnName";

	/** Predefined record index types. */
	public final static String RECORDINDEXTYPE_DESCRIPTION = "description";
	public final static String TAGNAME_columnsImportRules = "columnsImportRules";
	
	public final static String TAGNAME_defaultCatalogSchemaQueryRules = "defaultCatalogSchemaQueryRules";
	public final static String TAGNAME_accessibleCatalogsQueryRules = "accessibleCatalogsQueryRules";
	public final static String TAGNAME_sqlObjectImportRules = "sqlObjectImportRules";
	public final static String TAGNAME_tableParametersImportRules = "tableParametersImportRules";
	
	/**
	 * Set only by the synonym and sql object constructor branches. The methods that read it need
	 * one of those tags.
	 */
	private RefSynonymTargetIndexes m_refSynonymTargetIndexes;
	
	private Database.ECatalogSupport m_catalogSupport;
	/**
	 * Stays null until setVendorType, which keeps setRecordIndexes from applying generic
	 * positions.
	 */
	private Database.EVendorType m_vendorType;
	
	public void setVendorType(Database.EVendorType vendorType) {
		m_vendorType = vendorType;
	}
	
	@Override
	public RefUniqueKeyIndexes importedKeyRulesForGeneric() {
		// Apart from returning positions, this call permanently changes three fields. After it,
		// foreign key name is 12 and parent catalog and schema are 5 and 6, which also replaces
		// the -1 and 2 set for genericHive.
		m_foreignKeyNameRecordIndex = 12;
		m_parentCatalogNameRecordIndex = 5;
		m_parentSchemaNameRecordIndex = 6;
		// The referenced key's object is at 1, 2 and 3 and its column name at 4, while the key
		// name is at 13 and the sequence at 9.
		RefUniqueKeyIndexes refKeyRules = new RefUniqueKeyIndexes() {
			public int refCatalogNameRecordIndex() {
				return 1;
			}
			public int refSchemaNameRecordIndex() {
				return 2;
			}
			public int refQueryObjectRecordIndex() {
				return 3;
			}
			public int importedUniqueKeyRefIndex() {
				return 13;
			}
			public int refColumnNameRecordIndex() {
				return 4;
			}
			public int refColumnSequenceRecordIndex() {
				return 9;
			}
			
			public Database.ECatalogSupport catalogSupport() {
				return m_catalogSupport;
			}

		};
		return refKeyRules;
	}

	private void setDescriptionRecordIndex(final String rulesName) {
		// Routine-level rules read the description at 4, table and view rules at 5, and the
		// column-like rule sets at 12. Other tags keep -1.
		if (TAGNAME_routinesImportRules.equals(rulesName) || 
				TAGNAME_functionsImportRules.equals(rulesName) ||
				TAGNAME_proceduresImportRules.equals(rulesName) ) {
			m_descriptionRecordIndex = 4;
		}
		else if (TAGNAME_tablesImportRules.equals(rulesName) || 
				TAGNAME_viewsImportRules.equals(rulesName) ) {
			m_descriptionRecordIndex = 5;
		}
		else if (TAGNAME_routineArgumentsImportRules.equals(rulesName) ||
				TAGNAME_columnsImportRules.equals(rulesName) ||
				TAGNAME_procedureRoutineArgusImportRules.equals(rulesName) ||
				TAGNAME_functionRoutineArgusImportRules.equals(rulesName) ||
				TAGNAME_foreignKeyImportRules.equals(rulesName) || 
				TAGNAME_indexesImportRules.equals(rulesName))
			m_descriptionRecordIndex = 12;
	}
	
	private void setDescriptionRecordIndex4Generic(final String rulesName) {
		// Generic vendors have descriptions only for tables and views (5), columns (12),
		// procedures (7) and routine arguments (13).
		m_descriptionRecordIndex = -1; // by default ...
		if (TAGNAME_tablesImportRules.equals(rulesName) || 
				TAGNAME_viewsImportRules.equals(rulesName) ) {
			m_descriptionRecordIndex = 5;
		}
		else if (TAGNAME_columnsImportRules.equals(rulesName) ) {
			m_descriptionRecordIndex = 12;
		}
		else if (TAGNAME_proceduresImportRules.equals(rulesName)) {
			m_descriptionRecordIndex = 7;
		}
		else if (TAGNAME_routineArgumentsImportRules.equals(rulesName)) {
			m_descriptionRecordIndex = 13;
		}
	}
	
	/**
	 * These fixed positions (5 through 11) apply to every rule set and vendor type. They differ
	 * from the configurable fields; for example, precisionIndex is 6 while precisionRecordIndex
	 * defaults to 7.
	 */
	public int datatypeIndex() {
		return 5;
	}

	@Override
	public int precisionIndex() {
		return 6;
	}

	@Override
	public int scaleIndex() {
		return 7;
	}

	@Override
	public int categoryIndex() {
		return 8;
	}

	@Override
	public int isMandatoryIndex() {
		return 9;
	}

	@Override
	public int filterColumnIndex() {
		return 10;
	}

	@Override
	public int filterTypeIndex() {
		return 11;
	}

	@Override
	public ImportRules<TableParameter> tableParametersImportRules() {
		return null;
	}
}
