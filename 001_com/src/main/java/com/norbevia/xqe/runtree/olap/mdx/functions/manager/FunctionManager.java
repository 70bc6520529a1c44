/*
 * Keeps one shared registry of the built-in MDX functions and dispatches calls to them by name. On
 * the first getInstance call, the constructor instantiates every class in builtInFunctions. It
 * checks each one's name and its subject, return and argument types, then stores it in a
 * case-insensitive map. Each execute overload strips an optional VBA! or EXCEL! prefix, looks the
 * name up, rejects unknown names with a list of suggestions, enforces the argument maximum and
 * hands the subject and a parameter fetcher to the function. The overloads differ in where
 * parameters come from: a parser node with an interpreter, a run-tree expression list, or an array
 * of ready objects.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.XMdxExpressionList;
import com.norbevia.xqe.runtree.olap.mdx.functions.Generations;
import com.norbevia.xqe.runtree.olap.mdx.functions.Item;
import com.norbevia.xqe.runtree.olap.mdx.functions.Levels;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Acos;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.ArcCos;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.ArcSin;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.ArcTan;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Asin;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Atan;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Ceil;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Cos;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.CosHyp;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Cosh;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.E;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Exp;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Floor;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Ln;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Log;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Log10;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Pi;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Pow;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Power;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Rand;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Random;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Sin;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.SinHyp;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Sinh;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Tan;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.TanHyp;
import com.norbevia.xqe.runtree.olap.mdx.functions.math.Tanh;
import com.norbevia.xqe.runtree.olap.mdx.functions.member.Ancestor;
import com.norbevia.xqe.runtree.olap.mdx.functions.member.ClosingPeriod;
import com.norbevia.xqe.runtree.olap.mdx.functions.member.Cousin;
import com.norbevia.xqe.runtree.olap.mdx.functions.member.Lag;
import com.norbevia.xqe.runtree.olap.mdx.functions.member.Lead;
import com.norbevia.xqe.runtree.olap.mdx.functions.member.OpeningPeriod;
import com.norbevia.xqe.runtree.olap.mdx.functions.member.ParallelPeriod;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Average;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Avg;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Count;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.CustomValue;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Max;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Median;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Min;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.NonEmptyCount;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Rank;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.StDev;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.StDevP;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.StdDev;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.StdDevP;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Sum;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Var;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.VarP;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Variance;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.VarianceP;
import com.norbevia.xqe.runtree.olap.mdx.functions.other.CellProperties;
import com.norbevia.xqe.runtree.olap.mdx.functions.other.CoalesceEmpty;
import com.norbevia.xqe.runtree.olap.mdx.functions.other.Sqr;
import com.norbevia.xqe.runtree.olap.mdx.functions.other.Sqrt;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.AddCalculatedMembers;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Ancestors;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Ascendants;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.BottomCount;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.BottomPercent;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.BottomSum;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Crossjoin;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.CustomSet;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Descendants;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Distinct;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.DrillDownLevel;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.DrillDownLevelBottom;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.DrillDownLevelTop;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.DrillDownMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.DrillDownMemberBottom;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.DrillDownMemberTop;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.DrillUpLevel;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.DrillUpMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Edge;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Except;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Extract;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Filter;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Generate;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Head;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Hierarchise;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Hierarchize;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Intersect;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.LastPeriods;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Mtd;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.NameToSet;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Nest;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.NonEmpty;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.NonEmptyCrossjoin;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Order;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.PeriodsToDate;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Qtd;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.StripCalculatedMembers;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Subset;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Tail;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.ToggleDrillState;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.TopCount;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.TopPercent;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.TopSum;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Union;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Wtd;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.Ytd;
import com.norbevia.xqe.runtree.olap.mdx.functions.string.Contains;
import com.norbevia.xqe.runtree.olap.mdx.functions.string.EndsWith;
import com.norbevia.xqe.runtree.olap.mdx.functions.string.Lower;
import com.norbevia.xqe.runtree.olap.mdx.functions.string.PatternMatches;
import com.norbevia.xqe.runtree.olap.mdx.functions.string.Properties;
import com.norbevia.xqe.runtree.olap.mdx.functions.string.StartsWith;
import com.norbevia.xqe.runtree.olap.mdx.functions.string.StrToValue;
import com.norbevia.xqe.runtree.olap.mdx.functions.string.Upper;
import com.norbevia.xqe.runtree.olap.mdx.functions.unsupported.Covariance;
import com.norbevia.xqe.runtree.olap.mdx.functions.unsupported.LinRegIntercept;
import com.norbevia.xqe.runtree.olap.mdx.functions.unsupported.LinRegPoint;
import com.norbevia.xqe.runtree.olap.mdx.functions.unsupported.LinRegR2;
import com.norbevia.xqe.runtree.olap.mdx.functions.unsupported.LinRegSlope;
import com.norbevia.xqe.runtree.olap.mdx.functions.unsupported.LinRegVariance;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Abs;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Format;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Instr;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Int;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.LCase;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Left;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Len;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Mid;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Right;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.Round;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.RoundDown;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.RoundUp;
import com.norbevia.xqe.runtree.olap.mdx.functions.vb.UCase;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Interpreter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * FunctionManager is a singleton, which manages all MDX function calls.
 */
public final class FunctionManager {
    /**
     * Library prefixes recognised before the '!' separator and compared ignoring case; the
     * combined VBA_COMMA_EXCEL text is only passed as a message parameter when a name has more
     * than two '!' parts.
     */
    private final static String EXCEL_STR = "EXCEL";
    private final static String VBA_STR = "VBA";
    private final static String COMMA_SPACE_STR = ", ";
    private final static String EXCLAMATION_STR = "!";
    private final static String VBA_COMMA_EXCEL = VBA_STR + COMMA_SPACE_STR
            + EXCEL_STR;

    /**
     * Used as a plain string prefix against a function's class name; a call made through a VBA or
     * EXCEL prefix is accepted only if the resolved class name starts with this or with
     * POW_CLASSNAME.
     */
    private final static String VB_CLASSPATH = "com.norbevia.xqe.runtree.olap.mdx.functions.vb";
    private final static String POW_CLASSNAME = "com.norbevia.xqe.runtree.olap.mdx.functions.math.Pow";
    /**
     * Passed as message text in the error raised when a VBA or EXCEL call resolves to a function
     * outside those classes.
     */
    private final static String VB_STAR_CLASSPATH = VB_CLASSPATH + "*";

    /**
     * Message parameter describing the allowed name shape when a name fails the character checks
     * in instantiateFunctionClass; it is never compiled or matched against anything.
     */
    private final static String REGEX_STR = "REGEX: [_a-zA-z0-9]+";

    /**
     * Message parameter used by the type checks, where no further detail is given.
     */
    private final static String DOT_DOT_DOT = "...";

    /**
     * Created lazily by getInstance; it stays null if the constructor throws, so a later call
     * attempts the whole registration again.
     */
    private static FunctionManager instance;

    /**
     * Each class here is instantiated once by the constructor through its no-argument constructor
     * and must implement Function. Two entries whose names match ignoring case make registration
     * fail, and the later one in this list is the one reported.
     */
    private static Class builtInFunctions[] = { Abs.class, Acos.class,
            ArcCos.class, ArcSin.class, ArcTan.class, Asin.class, Atan.class,
            AddCalculatedMembers.class, Aggregate.class, Ancestor.class,
            Ancestors.class, Ascendants.class, Average.class, Avg.class,
            BottomCount.class, BottomPercent.class, BottomSum.class,
            Ceil.class, CellProperties.class, ClosingPeriod.class,
            CoalesceEmpty.class, Contains.class, Cos.class, Cosh.class,
            CosHyp.class, Count.class, Cousin.class, Covariance.class,
            Crossjoin.class, CustomSet.class, CustomValue.class, Descendants.class,
            Distinct.class, DrillDownLevel.class,
            DrillDownLevelTop.class, DrillDownLevelBottom.class,
            DrillDownMember.class, DrillDownMemberBottom.class,
            DrillDownMemberTop.class, DrillUpLevel.class, DrillUpMember.class,
            E.class, Edge.class, EndsWith.class, Except.class, Exp.class,
            Extract.class, Filter.class, Floor.class, Format.class,
            Generate.class, Generations.class, Head.class, Hierarchize.class,
            Hierarchise.class,
            Instr.class, Int.class, Intersect.class, Item.class, Lag.class,
            LastPeriods.class, LCase.class, Lead.class, Left.class, Len.class,
            Levels.class, LinRegIntercept.class, LinRegPoint.class,
            LinRegR2.class, LinRegSlope.class, LinRegVariance.class, Ln.class,
            Log.class, Log10.class, Lower.class, Max.class, Median.class,
            Mid.class, Min.class,
            NameToSet.class, Nest.class, NonEmpty.class, NonEmptyCount.class,
            NonEmptyCrossjoin.class, OpeningPeriod.class, Order.class,
            PatternMatches.class, ParallelPeriod.class, PeriodsToDate.class, Pi.class,
            Properties.class, Pow.class, Power.class, Rand.class,
            Random.class, Rank.class, Right.class, Round.class,
            RoundDown.class, RoundUp.class, Sin.class, Sinh.class, 
            SinHyp.class, Sqrt.class, Sqr.class, StartsWith.class,
            StdDev.class, StdDevP.class, StDev.class, StDevP.class, 
            StripCalculatedMembers.class, StrToValue.class, Subset.class, Sum.class,
            Tail.class, Tan.class, Tanh.class, TanHyp.class,
            ToggleDrillState.class, TopCount.class, TopPercent.class,
            TopSum.class, UCase.class, Union.class, Upper.class,
            Var.class, Variance.class, VarianceP.class, VarP.class, Wtd.class, Qtd.class, Mtd.class,
			Ytd.class };

    /**
     * Allowed subject, return and argument types. The check is an exact set lookup, not an
     * assignability test, so a type must be one of these classes itself. The null entry lets a
     * function report null as its subject, return or argument type.
     */
    private static Class validTypes[] = { Cube.class, Dimension.class,
            Hierarchy.class, Level.class, IMember.class, ResultSet.class,
            Set.class, Tuple.class, Double.class, Integer.class, String.class,
            null // because it's valid to have Void objects as both return
                 // values or parameters
    };

    /**
     * Function names must start with a letter or underscore and continue with letters, digits or
     * underscores; each character is checked with indexOf, so _Sum2 passes while 2Sum or Sum-x
     * fails.
     */
    private static String validFunctionNameFirstCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_";
    private static String validFunctionNameCharacters = validFunctionNameFirstCharacters
            + "1234567890";

    /**
     * Name-to-function registry; filled only during construction and read by the execute overloads
     * and getExpectedFunctions.
     */
    private final CaseInsensitiveMap functionSignatureToFunction;

    /**
     * Synchronized so concurrent first calls build only one registry; any registration error from
     * the constructor propagates to the caller and leaves instance unset.
     */
    public static synchronized FunctionManager getInstance()
            throws InterpreterException {
        if (instance == null)
            instance = new FunctionManager();

        return instance;
    }

    /**
     * Fills in the symbol table for built-in functions.
     * 
     * @throws InterpreterException
     */
    private FunctionManager() throws InterpreterException {
        // The map must exist before the loop because instantiateFunctionClass both checks it for
        // duplicates and fills it.
        functionSignatureToFunction = new CaseInsensitiveMap();
        // Registration stops at the first class that fails, so a partly built registry is never
        // published.
        for (int i = 0; i < builtInFunctions.length; i++) {
            Class builtInFunction = builtInFunctions[i];
            instantiateFunctionClass(builtInFunction);
        }
    }

    /**
     * Each function is registered under exactly one key, its name, so signature and name are the
     * same thing throughout the lookup code.
     */
    private String[] getFunctionSignatures(Function f) {
        String[] result = new String[] { f.getName() };
        return result;
    }

    private void instantiateFunctionClass(Class builtInFunction)
            throws InterpreterException {
        Function f;
        // newInstance needs an accessible no-argument constructor; a class that cannot be
        // constructed or is not a Function is turned into the same X01509 error carrying the class
        // name.
        try {
            f = (Function) builtInFunction.newInstance();
        } catch (ClassCastException e) {
            throw new InterpreterException("X01509", new String[] { "",
                    builtInFunction.getName() }, e);
        } catch (InstantiationException e) {
            throw new InterpreterException("X01509", new String[] { "",
                    builtInFunction.getName() }, e);
        } catch (IllegalAccessException e) {
            throw new InterpreterException("X01509", new String[] { "",
                    builtInFunction.getName() }, e);
        }
        // The checks below run in order: non-empty name, legal first character, legal remaining
        // characters, subject type, return type, argument types, then uniqueness; the first
        // failure aborts the whole registry.
        String functionName = f.getName();
        if (functionName.equals(""))
            throw new InterpreterException("X01434", new String[] {
                    functionName, "NOT NULL" });

        // substring(0, 1) cannot fail here because the empty name was rejected just above.
        if (validFunctionNameFirstCharacters.indexOf(functionName.substring(0,
                1)) < 0)
            throw new InterpreterException("X01434", new String[] {
                    functionName, REGEX_STR });

        for (int i = 1; i < functionName.length(); i++) {
            if (validFunctionNameCharacters.indexOf(functionName.substring(i,
                    i + 1)) < 0)
                throw new InterpreterException("X01434", new String[] {
                        functionName, REGEX_STR });
        }

        // Rebuilt from validTypes for every registered class; a HashSet is used because it accepts
        // the null entry.
        HashSet validTypesSet = new HashSet();
        for (int i = 0; i < validTypes.length; i++) {
            validTypesSet.add(validTypes[i]);
        }

        // Compared by exact class identity, so a null subject type passes through the null entry.
        if (!validTypesSet.contains(f.getSubjectType()))
            throw new InterpreterException("X01434", new String[] {
                    functionName, DOT_DOT_DOT });

        // toString on the return type is only reached for a non-null class, since null is in the
        // set.
        if (!validTypesSet.contains(f.getReturnType()))
            throw new InterpreterException("X01461", new String[] {
                    f.getReturnType().toString(), DOT_DOT_DOT });

        // Every class in every row of the two-dimensional array from getArguments must be a valid
        // type; a row of Set.class and Tuple.class passes, while a row holding Boolean.class fails
        // registration.
        Class[][] args = f.getArguments();
        for (int i = 0; i < args.length; i++) {
            for (int j = 0; j < args[i].length; j++) {
                if (!validTypesSet.contains(args[i][j]))
                    throw new InterpreterException("X01461", new String[] {
                            args[i][j].toString(), DOT_DOT_DOT });
            }
        }

        String[] signatures = getFunctionSignatures(f);
        for (int i = 0; i < signatures.length; i++) {
            String signature = signatures[i];
            // containsKey goes through convertKey, so Sum and SUM count as duplicates, and a
            // second registration is an error rather than a silent overwrite.
            if (functionSignatureToFunction.containsKey(signature))
                throw new InterpreterException("X01434", new String[] {
                        signature, "*" });
            functionSignatureToFunction.put(signature, f);
        }
    }

    /**
     * Runs a function named in a parser tree node, evaluating its arguments through a
     * ParameterFetcher built on the interpreter, and records the timed call in the interpreter's
     * function profile.
     */
    public Object execute(String functionName, Object subject,
            SimpleNode expressionListNode, Interpreter interpreter,
            InterpreterContext interpreterContext, Object data)
            throws InterpreterException {
        Object result = null;

        // originalFunctionName keeps the text as written, so error messages show the prefix
        // exactly as it was typed.
        String libraryName = null, originalFunctionName = functionName;
        boolean isExcelOrVBAFunction = false;
        // StringTokenizer skips empty tokens, so functionName ends as the last token and
        // libraryName as the first. VBA!Left gives library VBA and name Left from two tokens;
        // !Left yields one token, so libraryName is also Left; a!b!c has three tokens and is
        // rejected below.
        if (functionName.indexOf('!') != -1) {
            StringTokenizer st = new StringTokenizer(functionName, EXCLAMATION_STR);
            int tokenCount = 0;
            while (st.hasMoreTokens()) {
                functionName = st.nextToken();
                tokenCount++;
                if (libraryName == null) {
                    libraryName = functionName;
                    if (libraryName.equalsIgnoreCase(VBA_STR)|| libraryName.equalsIgnoreCase(EXCEL_STR))
                        isExcelOrVBAFunction = true;
                }
            }
            if (tokenCount > 2) {
                throw new InterpreterException("X01434",new String[] { originalFunctionName, VBA_COMMA_EXCEL });
            }
        }

		String signature = functionName;
		
        // Lookup ignores case because CaseInsensitiveMap converts the key, so sum, Sum and SUM all
        // resolve to the same function.
        Function f = functionSignatureToFunction
                .get(signature);
        if (f == null) {
            // For an unknown name, the message lists registered names sharing its first letter, or
            // all names when none do, upper-cased for display.
            String expectedFunctions = getExpectedFunctions(signature);
            throw new InterpreterException("X01434", new String[] { signature,
                    expectedFunctions.toUpperCase() });
        } else {
            // A VBA or EXCEL prefix restricts the target to classes whose names begin with the vb
            // package text or the Pow class name, so EXCEL!Pow runs while VBA!Sum fails. Calls
            // without a recognised prefix accept any registered function.
            if (isExcelOrVBAFunction
                    && !(f.getClass().getName().startsWith(VB_CLASSPATH) || f
                            .getClass().getName().startsWith(POW_CLASSNAME))) {
				throw new InterpreterException("X01434",new String[] { originalFunctionName, VB_STAR_CLASSPATH });
            }
            ParameterFetcher pf = new ParameterFetcher(f, expressionListNode,
                    interpreter, interpreterContext, data);

            int givenParameters = pf.getParameterCount();
            // Only the upper bound on the argument count is checked here; for a function whose
            // maximum is 2, a call with 3 arguments fails with the maximum and the name as message
            // parameters.
            if (givenParameters > f.getMaxNumberOfArguments()) {
                throw new InterpreterException("X01517", new String[] {
                        f.getMaxNumberOfArguments() + "", f.getName() });
            }
            // startClock and stopClock bracket only f.execute, and the cumulative time the fetcher
            // then reports is what gets added to the interpreter's profile for f.
            pf.startClock();
            result = f.execute(subject, pf);
            pf.stopClock();
            interpreter.addFunctionProfile(f, pf.getCumulativeTime());
        }
        return result;
    }

    /**
     * Same dispatch for a run-tree expression list: arguments come from a RuntreeParameterFetcher
     * and the call runs between a push and a pop of the context's result set configuration. No
     * profile entry is recorded in this overload.
     */
    public Object execute(String functionName, Object subject,
            XMdxExpressionList expressionListNode,
            InterpreterContext interpreterContext, Object data)
            throws InterpreterException {
        Object result = null;

        // Prefix handling matches the parser-node overload, with the library names written as
        // literals instead of the constants.
        String libraryName = null, originalFunctionName = functionName;
        boolean isExcelOrVBAFunction = false;
        if (functionName.indexOf('!') != -1) {
            StringTokenizer st = new StringTokenizer(functionName, EXCLAMATION_STR);
            int tokenCount = 0;
            while (st.hasMoreTokens()) {
                functionName = st.nextToken();
                tokenCount++;
                if (libraryName == null) {
                    libraryName = functionName;
                    if (libraryName.equalsIgnoreCase("VBA") || libraryName.equalsIgnoreCase("EXCEL"))
                        isExcelOrVBAFunction = true;
                }
            }
            if (tokenCount > 2) {
                throw new InterpreterException("X01434", new String[] {
                        originalFunctionName, VBA_COMMA_EXCEL });
            }
        }

		String signature = functionName;
		
        Function f = functionSignatureToFunction
                .get(signature);
        if (f == null) {
            String expectedFunctions = getExpectedFunctions(signature);
            throw new InterpreterException("X01434", new String[] { signature,
                    expectedFunctions.toUpperCase() });
        } else {
            if (isExcelOrVBAFunction
                    && !(f.getClass().getName().startsWith(VB_CLASSPATH) || f
                            .getClass().getName().startsWith(POW_CLASSNAME))) {
                throw new InterpreterException("X01434", new String[] {
                        originalFunctionName, VB_STAR_CLASSPATH });
            }

            RuntreeParameterFetcher rpf = new RuntreeParameterFetcher(f,
                    expressionListNode, interpreterContext, data);

            int givenParameters = rpf.getParameterCount();

            if (givenParameters > f.getMaxNumberOfArguments()) {
                throw new InterpreterException("X01517", new String[] {
                        f.getMaxNumberOfArguments() + "", f.getName() });
            }

            rpf.startClock();
            // Pushed before execute and popped in finally, so whatever result set configuration
            // the function sets is restored even when it throws, keeping pushes and pops on the
            // context balanced.
            interpreterContext.pushResultSetConfiguration();
            try{
                result = f.execute(subject, rpf);
            }
            finally{            	
                interpreterContext.popResultSetConfiguration();
            }
            rpf.stopClock();
        }
        return result;
    }
    
    /**
     * Dispatch for arguments already evaluated into an array: an ObjectParameterFetcher wraps
     * param, and unlike the other overloads nothing is profiled and the result set configuration
     * is not pushed.
     */
    public Object execute(String functionName, Object subject,
            Object[] param,
            InterpreterContext interpreterContext, Object data)
            throws InterpreterException {
        Object result = null;

        String libraryName = null, originalFunctionName = functionName;
        boolean isExcelOrVBAFunction = false;
        // Same prefix split as the other overloads: the first token is the library, the last is
        // the function name, and more than two tokens are rejected.
        if (functionName.indexOf('!') != -1) {
            StringTokenizer st = new StringTokenizer(functionName, EXCLAMATION_STR);
            int tokenCount = 0;
            while (st.hasMoreTokens()) {
                functionName = st.nextToken();
                tokenCount++;
                if (libraryName == null) {
                    libraryName = functionName;
                    if (libraryName.equalsIgnoreCase("VBA") || libraryName.equalsIgnoreCase("EXCEL"))
                        isExcelOrVBAFunction = true;
                }
            }
            if (tokenCount > 2) {
                throw new InterpreterException("X01434", new String[] {
                        originalFunctionName, VBA_COMMA_EXCEL });
            }
        }

		String signature = functionName;		
        Function f = functionSignatureToFunction
                .get(signature);
        if (f == null) {
            String expectedFunctions = getExpectedFunctions(signature);
            throw new InterpreterException("X01434", new String[] { signature,
                    expectedFunctions.toUpperCase() });
        } else {
            if (isExcelOrVBAFunction
                    && !(f.getClass().getName().startsWith(VB_CLASSPATH) || f
                            .getClass().getName().startsWith(POW_CLASSNAME))) {
                throw new InterpreterException("X01434", new String[] {
                        originalFunctionName, VB_STAR_CLASSPATH });
            }

            ObjectParameterFetcher rpf = new ObjectParameterFetcher(f,param, interpreterContext, data);

            int givenParameters = rpf.getParameterCount();
            // Same upper-bound check as the other overloads, using the count the fetcher reports
            // for param.
            if (givenParameters > f.getMaxNumberOfArguments()) {
                throw new InterpreterException("X01517", new String[] {
                        f.getMaxNumberOfArguments() + "", f.getName() });
            }

            rpf.startClock();
            result = f.execute(subject, rpf);
            rpf.stopClock();
        }
        return result;
    }        
    /**
     * Builds the suggestion text for an unknown name. Keys come back from the map already
     * lower-cased by convertKey and in HashMap iteration order, which is not alphabetical. For a
     * signature Sumx it collects names starting with s, such as sum, sin and sqrt, joined by a
     * comma and space.
     */
    private String getExpectedFunctions(String signature) {
        StringBuilder expectedFunctions = new StringBuilder();

        java.util.Set keySet = functionSignatureToFunction.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            String functionString = (String) it.next();
            // Only the first character is compared, ignoring case; signature must be non-empty for
            // substring(0, 1) to succeed.
            if (functionString.substring(0, 1).equalsIgnoreCase(
                    signature.substring(0, 1))) {
                if (expectedFunctions.length() == 0)
                    expectedFunctions.append(functionString);
                else {
                    expectedFunctions.append(COMMA_SPACE_STR + functionString);
                }
            }
        }
        // Fallback when no registered name shares the first letter, so the message lists every
        // registered name instead of an empty list.
        if (expectedFunctions.length() == 0) {
            it = keySet.iterator();
            while (it.hasNext()) {
                String functionString = (String) it.next();
                if (expectedFunctions.length() == 0)
                    expectedFunctions.append(functionString);
                else {
                    expectedFunctions.append(COMMA_SPACE_STR + functionString);
                }
            }

        }
        return (expectedFunctions.toString());
    }

    /**
     * HashMap whose keys are normalised on put, get and containsKey, making those lookups ignore
     * case. keySet is not overridden, so it exposes the normalised lower-case keys.
     */
    private class CaseInsensitiveMap extends HashMap<String, Function> {
        private static final long serialVersionUID = 1L;

        /**
         * @see java.util.Map#put(java.lang.Object, java.lang.Object)
         */
        @Override
        public Function put(String key, Function f) {
            key = convertKey(key);
            return super.put(key, f);
        }

        /**
         * @see java.util.Map#get(java.lang.Object)
         */
        @Override
        public Function get(Object key) {
            key = convertKey(key);
            return super.get(key);
        }

        /**
         * @see java.util.Map#containsKey(java.lang.Object)
         */
        @Override
        public boolean containsKey(Object key) {
            key = convertKey(key);
            return super.containsKey(key);
        }

        /**
         * Maps each character to upper case and then to lower case, so Sum becomes SUM and then
         * sum, and any mixed-case spelling of a name yields the same key. A null key stays null,
         * which HashMap accepts.
         */
        protected String convertKey(Object key) {
            String convertedKey = null;
            if (key != null) {
                char[] chars = key.toString().toCharArray();
                // Characters are converted in place in the copied array; the direction of the loop
                // does not affect the result.
                for (int i = chars.length - 1; i >= 0; i--) {
                    chars[i] = Character
                            .toLowerCase(Character.toUpperCase(chars[i]));
                }
                convertedKey = new String(chars);
            }
            return convertedKey;
        }
    }

}
