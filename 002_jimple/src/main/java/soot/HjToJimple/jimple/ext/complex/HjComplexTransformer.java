/*
 * Lowers complex-number values in Jimple to pairs of scalars of the complex base type. Each
 * complex local z becomes z_real and z_imag, and complex arrays become base-type arrays whose last
 * dimension stores element i at 2i and 2i+1. Complex arithmetic, comparisons, field accesses and
 * calls are expanded into statements over the two parts. handleMethods has to run before any body
 * is lowered, because hasComplex and buildInvoke look calls up in the methodMap it fills. Bodies
 * then pass through internalTransform, and cleanClass drops the replaced methods and fields last.
 */
package soot.HjToJimple.jimple.ext.complex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.ArrayType;
import soot.Body;
import soot.BodyTransformer;
import soot.ByteType;
import soot.HjToJimple.G;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.jimple.ComplexAccessorExpr;
import soot.HjToJimple.jimple.ComplexRealExpr;
import soot.HjToJimple.jimple.HjArrayAccess;
import soot.HjToJimple.jimple.HjArrayViewConstructor;
import soot.HjToJimple.jimple.Region;
import soot.HjToJimple.jimple.RegionStmt;
import soot.HjToJimple.util.HjValueBox;
import soot.Local;
import soot.Singletons;
import soot.SootClass;
import soot.SootField;
import soot.SootFieldRef;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.jimple.AddExpr;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.BinopExpr;
import soot.jimple.CastExpr;
import soot.jimple.ComplexConstant;
import soot.jimple.Constant;
import soot.jimple.DivExpr;
import soot.jimple.DoubleConstant;
import soot.jimple.Expr;
import soot.jimple.FieldRef;
import soot.jimple.FloatConstant;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.IntConstant;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.LengthExpr;
import soot.jimple.MulExpr;
import soot.jimple.NewArrayExpr;
import soot.jimple.NewMultiArrayExpr;
import soot.jimple.ParameterRef;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticFieldRef;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.SubExpr;
import soot.jimple.UnopExpr;
import soot.jimple.VirtualInvokeExpr;
import soot.jimple.internal.AbstractBinopExpr;
import soot.jimple.internal.AbstractInstanceFieldRef;
import soot.jimple.internal.JEqExpr;
import soot.jimple.internal.JIfStmt;
import soot.jimple.internal.JNeExpr;
import soot.jimple.toolkits.invoke.SiteInliner;
import soot.util.Chain;

/**
 * The method and field maps below outlive a single body, so each original field or method gets one
 * replacement shared by every body; only complexArrayRefSet is reset per body.
 */
public class HjComplexTransformer extends BodyTransformer {
    /**
     * Subscripts taken by getLocal and buildField; getLocal puts "_" in front, so these must equal
     * the underscore names below without that character, or no split local is found.
     */
    public static final String COMPLEX_IMAG = "imag";
    public static final String COMPLEX_REAL = "real";
    /**
     * Suffixes of the split locals and fields: a complex local z yields z_real and z_imag.
     */
    public static final String UNDERSCORE_COMPLEX_IMAG = "_imag";
    public static final String UNDERSCORE_COMPLEX_REAL = "_real";

    /**
     * Maps the toString of an original method with complex parameters or a complex-array return to
     * the replacement built by handleMethods; buildInvoke leaves calls to any other target
     * untouched.
     */
    private HashMap<String, SootMethod> methodMap = new HashMap<String, SootMethod>();
    /**
     * The originals behind methodMap, under the same keys; cleanClass releases their bodies and
     * removes them.
     */
    private HashMap<String, SootMethod> removeMethodMap = new HashMap<String, SootMethod>();
    /**
     * Original fields already replaced by buildField, keyed by their toString, for cleanClass to
     * remove.
     */
    private HashMap<String, SootField> removeFieldMap = new HashMap<String, SootField>();
    public static final boolean COMPLEX_LOGGER = false;

    /**
     * Nothing is initialised from the argument; it only lets G build the instance.
     */
    public HjComplexTransformer(Singletons.Global g) {
    }

    /**
     * Returns the instance kept by G, so every caller shares the replacement maps.
     */
    public static HjComplexTransformer v() {
        return G.v().soot_HjToJimple_jimple_ext_complex_HjComplexTransformer();
    }

    /**
     * Lowers one body, then empties complexArrayRefSet because its locals belong to that body and
     * must not halve length results in the next one.
     */
    @Override
    protected void internalTransform(Body body, String phaseName, Map opts) {
        hjComplexBodyTransform(body, phaseName, opts);
        complexArrayRefSet.clear();
    }

    /**
     * Works in two passes: the local list is rebuilt first, so every split part exists and is
     * registered by name, and only then are statements rewritten. The chain is replaced when the
     * count changed (each complex local drops out and two parts come in, growing it by one) or
     * when a complex array local was retyped.
     */
    private void hjComplexBodyTransform(Body body, String phaseName, Map opts) {
        LocalGenerator lg = new LocalGenerator(body);

        HashMap<String, Local> localsMap = new HashMap<String, Local>();
        ArrayList<Local> localsList = new ArrayList<Local>();
        boolean hasComplexArray = transformLocalComplex(body, localsMap, localsList);
        if (body.getLocals().size() != localsList.size() || hasComplexArray) {
            Chain<Local> localsChain = body.getLocals();
            localsChain.clear();
            localsChain.addAll(localsList);
        }

        // localsMap must be complete here, as getLocal throws for any complex local whose parts it
        // cannot find.
        visitStatements(body, lg, localsMap);
    }

    // visit statements
    private void visitStatements(Body body, LocalGenerator lg, HashMap<String, Local> localsMap) {
        // A snapshot iterator is used because the handlers insert statements before and after the
        // current one; the inserted scalar code is therefore never visited and lowered a second
        // time. Statements are taken in body order, so paramCounter already counts every complex
        // parameter met before a later parameter is renumbered.
        Iterator stmtIter = body.getUnits().snapshotIterator();
        // The parameter slots that the complex parameters seen so far add.
        int paramCounter = 0;
        while (stmtIter.hasNext()) {
            Stmt stmt = (Stmt) stmtIter.next();
            // Statements touching a complex value go through the per-kind rewrites; all others
            // take the else branch, which only halves array lengths and shifts parameter indices.
            if (hasComplex(stmt)) {
                if (stmt instanceof RegionStmt) {
                    transformRegionStmt(body, localsMap, stmt);
                } else if (stmt instanceof IdentityStmt) {
                    paramCounter = handleIdentityStmt(body, localsMap, stmt, paramCounter);
                } else if (stmt instanceof AssignStmt) {
                    ValueBox rightOpBoxReal = ((AssignStmt) stmt).getRightOpBox();
                    Value rightValue = rightOpBoxReal.getValue();

                    // A call assignment only has its call redirected to the replacement method
                    // with split arguments; unless the right value is also an HjArrayAccess, the
                    // statement is then finished, with no clone and no change to the left side.
                    if (rightValue instanceof InvokeExpr) {
                        InvokeExpr invokeExpr = buildInvoke((InvokeExpr) rightValue, localsMap);
                        if (invokeExpr != null) {
                            rightOpBoxReal.setValue(invokeExpr);
                        }
                        if (!(rightValue instanceof HjArrayAccess)) {
                            continue;
                        }
                    }

                    // From here the original statement computes the real part and its clone the
                    // imaginary part; each rewrite edits the matching boxes in both, and the clone
                    // goes in right after the original unless a handler has already placed it or
                    // one statement suffices.
                    AssignStmt cloneStmt = (AssignStmt) stmt.clone();
                    ValueBox leftOpBoxReal = ((AssignStmt) stmt).getLeftOpBox();
                    Value leftValue = leftOpBoxReal.getValue();
                    ValueBox leftOpBoxImag = cloneStmt.getLeftOpBox();
                    ValueBox rightOpBoxImag = cloneStmt.getRightOpBox();

                    // True means the right side needed a single statement (a new array) or the
                    // helper already split the left side and inserted the clone (an array read
                    // through a local index).
                    if (handleAssignmentRightValue(leftValue, leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxReal,
                            rightOpBoxImag, stmt, body, localsMap, lg, cloneStmt)) {
                        continue;
                    }
                    // A complex local target is replaced by its two parts, so z = ... becomes
                    // z_real = ... here and z_imag = ... in the clone.
                    if (leftValue instanceof Local && ComplexUtils.isComplex(leftValue)) {
                        leftOpBoxReal.setValue(getLocal((Local) leftValue, localsMap, COMPLEX_REAL));
                        leftOpBoxImag.setValue(getLocal((Local) leftValue, localsMap, COMPLEX_IMAG));
                    } else if (leftValue instanceof Local && leftValue.getType() instanceof ArrayType) {
                        continue;
                    } else if (leftValue instanceof ArrayRef) {
                        // Element targets get doubled indices; the handlers return true when they
                        // have already inserted the clone, which skips the insertAfter below and
                        // avoids a second copy.
                        if (handleAssignmentToArrayRef(body, lg, stmt, cloneStmt, leftValue, leftOpBoxImag)) continue;
                    } else if (leftValue instanceof HjArrayAccess) {
                        if (handleAssignmentToHjArray(body, lg, stmt, cloneStmt, leftValue, leftOpBoxImag)) continue;
                    } else if (leftValue instanceof AbstractInstanceFieldRef) {
                        // An array-typed field target is rebound to its replacement array field
                        // and needs no clone; a complex field target is split into its real and
                        // imaginary fields.
                        if (handleAssignmentToInstanceFieldRef(leftOpBoxReal, leftValue, leftOpBoxImag)) continue;
                    } else if (leftValue instanceof StaticFieldRef) {
                        handleAssignmentToStaticFieldRef(leftOpBoxReal, leftValue, leftOpBoxImag);
                    } else {
                        throw new RuntimeException("Unsupport left value: " + leftValue.getClass().getName());
                    }

                    // Placed directly after the original so the real and imaginary assignments run
                    // back to back.
                    body.getUnits().insertAfter(cloneStmt, stmt);
                } else if (stmt instanceof InvokeStmt) {
                    handleInvokeStmt(localsMap, stmt);
                } else if (stmt instanceof JIfStmt) {
                    JIfStmt ifStmt = (JIfStmt) stmt;
                    ValueBox conditionBox = ifStmt.getConditionBox();
                    Value conditionValue = conditionBox.getValue();
                    // A condition has no imaginary counterpart, so null is passed; handleBinOp
                    // rewrites an == or != condition in place into a test on one combined byte.
                    handleBinOp((AbstractBinopExpr) conditionValue, conditionBox, null, stmt, body, lg, localsMap);
                } else {
                    throw new RuntimeException(
                            "Unsupported stmt which has complex number: " + stmt.getClass().getName());
                }
            } else {
                if (stmt instanceof AssignStmt) {
                    // A length read on a one-dimensional complex array sees the doubled storage,
                    // so the result is halved right after it: an array of 5 complex values has
                    // length 10, and the inserted statement turns that back into 5.
                    if (((AssignStmt) stmt).getRightOp() instanceof LengthExpr) {
                        Value arrayVal = ((LengthExpr) ((AssignStmt) stmt).getRightOp()).getOp();
                        Value resVal = ((AssignStmt) stmt).getLeftOp();
                        if (complexArrayRefSet.contains((Local) arrayVal)) {
                            Stmt shrinkStmt = Jimple.v().newAssignStmt(resVal, Jimple.v().newDivExpr(resVal, IntConstant.v(2)));
                            body.getUnits().insertAfter(shrinkStmt, stmt);
                        }
                    }
                } else if (stmt instanceof IdentityStmt && ((IdentityStmt) stmt).getRightOp() instanceof ParameterRef) {
                    // A parameter after a complex one moves by the slots that it added.
                    ParameterRef paramRef = (ParameterRef) ((IdentityStmt) stmt).getRightOp();
                    ((IdentityStmt) stmt).getRightOpBox().setValue(new ParameterRef(paramRef.getType(), paramRef.getIndex() + paramCounter));
                }
            }
        }
    }

    /**
     * Same redirection as for call assignments; a null result means the target has no replacement
     * and the statement stays as it is.
     */
    private void handleInvokeStmt(HashMap<String, Local> localsMap, Stmt stmt) {
        ValueBox invokeExprBox = ((InvokeStmt) stmt).getInvokeExprBox();
        InvokeExpr invokeExpr = (InvokeExpr) invokeExprBox.getValue();
        invokeExpr = buildInvoke(invokeExpr, localsMap);
        if (invokeExpr != null) {
            invokeExprBox.setValue(invokeExpr);
        }
    }

    /**
     * Serves reads and writes alike: the original statement's box gets the real static field, the
     * clone's box the imaginary one, both created or fetched through buildField.
     */
    private void handleAssignmentToStaticFieldRef(ValueBox leftOpBox, Value leftValue, ValueBox leftOpBoxImag) {
        StaticFieldRef staticFieldRef = (StaticFieldRef) leftValue;
        SootField realField = buildField(staticFieldRef.getFieldRef(), COMPLEX_REAL);
        SootField imagField = buildField(staticFieldRef.getFieldRef(), COMPLEX_IMAG);
        leftOpBox.setValue(Jimple.v().newStaticFieldRef(realField.makeRef()));
        leftOpBoxImag.setValue(Jimple.v().newStaticFieldRef(imagField.makeRef()));
    }

    /**
     * For an array-typed field, buildField returns one retyped array field, so only the original
     * statement changes, the imaginary box is left alone and true is returned. For a complex field
     * both boxes are rebound to the real and imaginary fields on the same base, and false tells
     * the caller the clone is still needed.
     */
    private boolean handleAssignmentToInstanceFieldRef(ValueBox leftOpBox, Value leftValue, ValueBox leftOpBoxImag) {
        AbstractInstanceFieldRef instFieldRef = (AbstractInstanceFieldRef) leftValue;
        if (instFieldRef.getType() instanceof ArrayType) {
            SootField arrayField = buildField(instFieldRef.getFieldRef(), null);
            Local baseLocal = (Local) instFieldRef.getBase();
            leftOpBox.setValue(Jimple.v().newInstanceFieldRef(baseLocal, arrayField.makeRef()));
            return true;
        }
        SootField realField = buildField(instFieldRef.getFieldRef(), COMPLEX_REAL);
        SootField imagField = buildField(instFieldRef.getFieldRef(), COMPLEX_IMAG);
        Local baseLocal = (Local) instFieldRef.getBase();
        leftOpBox.setValue(Jimple.v().newInstanceFieldRef(baseLocal, realField.makeRef()));
        leftOpBoxImag.setValue(Jimple.v().newInstanceFieldRef(baseLocal, imagField.makeRef()));
        return false;
    }

    /**
     * Shared by ArrayRef and HjArrayAccess targets. A constant index i becomes 2i in the original
     * and 2i+1 in the clone, so index 3 writes slots 6 and 7, and false leaves inserting the clone
     * to the caller. Any index other than a constant or a local throws.
     */
    private boolean handleAssignmentToArrayGeneric(Body body, LocalGenerator lg, Stmt stmt, Stmt cloneStmt,
            Value leftValue, ValueBox leftOpBoxImag, ValueBox indexBoxReal, ValueBox indexBoxImag) {
        Value indexValue = indexBoxReal.getValue();
        if (indexValue instanceof IntConstant) {
            int indexVal = ((IntConstant) indexValue).value;
            indexBoxReal.setValue(IntConstant.v(indexVal * 2));
            indexBoxImag.setValue(IntConstant.v(indexVal * 2 + 1));
        } else if (indexValue instanceof Local) {
            // A local index needs run-time arithmetic, so one temporary t serves both copies: t =
            // i*2 is placed before the statement and t = t+1 between the statement and its clone.
            BinopExpr binExpr = Jimple.v().newMulExpr((Local) indexValue, IntConstant.v(2));
            Local newIndex = lg.generateLocal(((Local) indexValue).getType());
            body.getUnits().insertBefore(Jimple.v().newAssignStmt(newIndex, binExpr), stmt);
            // The clone is inserted after the statement before the increment is, so the increment
            // lands between them: t = i*2; a[t] = re; t = t+1; a[t] = im. True stops the caller
            // from inserting the clone again.
            body.getUnits().insertAfter(cloneStmt, stmt);
            binExpr = Jimple.v().newAddExpr(newIndex, IntConstant.v(1));
            body.getUnits().insertAfter(Jimple.v().newAssignStmt(newIndex, binExpr), stmt);
            indexBoxReal.setValue(newIndex);
            indexBoxImag.setValue(newIndex);
            return true;
        } else {
            throw new RuntimeException("Unsupport index value: " + indexValue.getClass().getName());
        }
        return false;
    }

    /**
     * Only the last index of a multi-index access is doubled, matching allocation, which doubles
     * only the last size; the clone's access comes from the imaginary box so that its own index
     * box is edited.
     */
    private boolean handleAssignmentToHjArray(Body body, LocalGenerator lg, Stmt stmt, Stmt cloneStmt, Value leftValue,
            ValueBox leftOpBoxImag) {
        List<HjValueBox> indexBoxesReal = ((HjArrayAccess) leftValue).getArrayIndex().getIndexBoxes();
        List<HjValueBox> indexBoxesImag = ((HjArrayAccess) leftOpBoxImag.getValue()).getArrayIndex().getIndexBoxes();
        ValueBox indexBoxReal = indexBoxesReal.get(indexBoxesReal.size() - 1);
        ValueBox indexBoxImag = indexBoxesImag.get(indexBoxesImag.size() - 1);
        return handleAssignmentToArrayGeneric(body, lg, stmt, cloneStmt, leftValue, leftOpBoxImag, indexBoxReal, indexBoxImag);
    }

    /**
     * Single-index form of the same doubling; the clone's ArrayRef is taken from the imaginary
     * box.
     */
    private boolean handleAssignmentToArrayRef(Body body, LocalGenerator lg, Stmt stmt, Stmt cloneStmt, Value leftValue,
            ValueBox leftOpBoxImag) {
        ValueBox indexBoxReal = ((ArrayRef) leftValue).getIndexBox();
        ValueBox indexBoxImag = ((ArrayRef) leftOpBoxImag.getValue()).getIndexBox();
        return handleAssignmentToArrayGeneric(body, lg, stmt, cloneStmt, leftValue, leftOpBoxImag, indexBoxReal, indexBoxImag);
    }

    /**
     * Rewrites the right side in the original and its clone by the kind of value. Returns true
     * when the statement is finished, either because it stays single (new arrays) or because an
     * array read already split the left side and inserted the clone; false leaves the left side
     * and clone insertion to visitStatements. Any unlisted kind throws.
     */
    private boolean handleAssignmentRightValue(Value leftValue, ValueBox leftOpBoxReal, ValueBox leftOpBoxImag,
            Value rightValue, ValueBox rightOpBoxReal, ValueBox rightOpBoxImag, Stmt stmt, Body body,
            HashMap<String, Local> localsMap, LocalGenerator lg, Stmt cloneStmt) {
        if (rightValue instanceof Local && ComplexUtils.isComplex(rightValue)) {
            rightOpBoxReal.setValue(getLocal((Local) rightValue, localsMap, COMPLEX_REAL));
            rightOpBoxImag.setValue(getLocal((Local) rightValue, localsMap, COMPLEX_IMAG));
        } else if (rightValue instanceof Local && rightValue.getType() instanceof ArrayType) {
            // array locals are used as they are
        } else if (rightValue instanceof CastExpr) {
            // The cast is dropped: its operand, a complex constant or a complex local, is split
            // straight into the two boxes.
            rightValue = ((CastExpr) rightValue).getOp();
            if (ComplexUtils.isComplexConstant(rightValue)) {
                ComplexConstant constant = (ComplexConstant) rightValue;
                rightOpBoxReal.setValue(constant.getReal());
                rightOpBoxImag.setValue(constant.getImag());
            } else if (rightValue instanceof Local) {
                rightOpBoxReal.setValue(getLocal((Local) rightValue, localsMap, COMPLEX_REAL));
                rightOpBoxImag.setValue(getLocal((Local) rightValue, localsMap, COMPLEX_IMAG));
            } else {
                throw new RuntimeException("Unsupport cast expr for complex: " + rightValue.getClass().getName());
            }
        } else if (rightValue instanceof AbstractBinopExpr) {
            // handleBinOp emits the scalar arithmetic before this statement and leaves plain
            // temporaries in both boxes.
            handleBinOp((AbstractBinopExpr) rightValue, rightOpBoxReal, rightOpBoxImag, stmt, body, lg, localsMap);
        } else if (rightValue instanceof NewArrayExpr) {
            // A new complex array becomes a base-type array of twice the size so that element i
            // can use slots 2i and 2i+1: an allocation of 4 complex values becomes one of 8 base
            // values. A local size n gets a temporary holding n*2, computed before the statement.
            // True is returned, so no clone is made; the target local was retyped earlier.
            NewArrayExpr newArrExpr = (NewArrayExpr) rightValue;
            Type arrType = newArrExpr.getBaseType();
            Type newArrType = ComplexUtils.getComplexBaseType(arrType);
            newArrExpr.setBaseType(newArrType);
            Value sizeValue = newArrExpr.getSize();
            if (sizeValue instanceof IntConstant) {
                newArrExpr.setSize(IntConstant.v(((IntConstant) sizeValue).value * 2));
            } else if (sizeValue instanceof Local) {
                BinopExpr binExpr = Jimple.v().newMulExpr((Local) sizeValue, IntConstant.v(2));
                Local sizeLocal = lg.generateLocal(((Local) sizeValue).getType());
                body.getUnits().insertBefore(Jimple.v().newAssignStmt(sizeLocal, binExpr), stmt);
                newArrExpr.setSize(sizeLocal);
            } else {
                throw new RuntimeException("Unsupport size value: " + sizeValue.getClass().getName());
            }
            return true;
        } else if (rightValue instanceof NewMultiArrayExpr) {
            // Only the last dimension is doubled and the base type is rebuilt with the same
            // dimension count: a 3 by 4 complex allocation becomes 3 by 8 of the base type, while
            // the outer dimension still counts rows.
            NewMultiArrayExpr newMultiArrExpr = (NewMultiArrayExpr) rightValue;
            ArrayType arrType = newMultiArrExpr.getBaseType();
            Type newArrType = ComplexUtils.getComplexBaseType(arrType);
            newMultiArrExpr.setBaseType(ArrayType.v(newArrType, arrType.numDimensions));
            int sizeCount = newMultiArrExpr.getSizeCount();
            Value sizeValue = newMultiArrExpr.getSize(sizeCount - 1);
            if (sizeValue instanceof IntConstant) {
                newMultiArrExpr.setSize(sizeCount - 1, IntConstant.v(((IntConstant) sizeValue).value * 2));
            } else if (sizeValue instanceof Local) {
                BinopExpr binExpr = Jimple.v().newMulExpr((Local) sizeValue, IntConstant.v(2));
                Local sizeLocal = lg.generateLocal(((Local) sizeValue).getType());
                body.getUnits().insertBefore(Jimple.v().newAssignStmt(sizeLocal, binExpr), stmt);
                newMultiArrExpr.setSize(sizeCount - 1, sizeLocal);
            } else {
                throw new RuntimeException("Unsupport size value: " + sizeValue.getClass().getName());
            }
            return true;
        } else if (rightValue instanceof AbstractInstanceFieldRef) {
            // Field reads reuse the write helpers; the returned flag is ignored, so for an array
            // field only the original is rebound and visitStatements goes on to the left side.
            handleAssignmentToInstanceFieldRef(rightOpBoxReal, rightValue, rightOpBoxImag);
        } else if (rightValue instanceof StaticFieldRef) {
            handleAssignmentToStaticFieldRef(rightOpBoxReal, rightValue, rightOpBoxImag);
        } else if (rightValue instanceof ComplexConstant) {
            ComplexConstant constant = (ComplexConstant) rightValue;
            rightOpBoxReal.setValue(constant.getReal());
            rightOpBoxImag.setValue(constant.getImag());
        } else if (rightValue instanceof ArrayRef) {
            if (handleAssignmentRightValueArrayRef(leftValue, leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxImag, stmt, body, localsMap, lg, cloneStmt))
                return true;
        } else if (rightValue instanceof HjArrayAccess) {
            if (handleAssignmentRightValueHjArrayRef(leftValue, leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxImag, stmt, body, localsMap, lg, cloneStmt))
                return true;
        } else if (rightValue instanceof UnopExpr) {
            // The clone's right value is taken as a separate UnopExpr, so setting the operand on
            // each yields a real-part and an imaginary-part operation: negating z becomes negating
            // z_real and, in the clone, z_imag.
            UnopExpr unopExpr = (UnopExpr) rightValue;
            Value unopVal = unopExpr.getOp();
            if (unopVal instanceof Local) {
                unopExpr.setOp(getLocal((Local) unopVal, localsMap, COMPLEX_REAL));
                ((UnopExpr) rightOpBoxImag.getValue()).setOp(getLocal((Local) unopVal, localsMap, COMPLEX_IMAG));
            } else if (unopVal instanceof ComplexConstant) {
                ComplexConstant constant = (ComplexConstant) unopVal;
                unopExpr.setOp(constant.getReal());
                ((UnopExpr) rightOpBoxImag.getValue()).setOp(constant.getImag());
            } else {
                throw new RuntimeException("Unsupport unop value: " + unopVal);
            }
        } else {
            throw new RuntimeException("Unsupport right value: " + rightValue.getClass().getName() + " in: " + stmt);
        }
        return false;
    }

    /**
     * Array reads double the index like writes. With a constant index the caller still splits the
     * left side and adds the clone. With a local index the temporary and the clone are inserted
     * here, so the left side is split here too and true returned; in that case only a complex
     * local target is accepted, anything else throws.
     */
    private boolean handleAssignmentRightValueArrayGeneric(Value leftValue, ValueBox leftOpBoxReal, ValueBox leftOpBoxImag,
            Value rightValue, ValueBox rightOpBoxImag, Stmt stmt, Body body, HashMap<String, Local> localsMap,
            LocalGenerator lg, Stmt cloneStmt, ValueBox indexBoxReal, ValueBox indexBoxImag) {
        Value indexValue = indexBoxReal.getValue();
        if (indexValue instanceof IntConstant) {
            int indexVal = ((IntConstant) indexValue).value;
            indexBoxReal.setValue(IntConstant.v(indexVal * 2));
            indexBoxImag.setValue(IntConstant.v(indexVal * 2 + 1));
        } else if (indexValue instanceof Local) {
            BinopExpr binExpr = Jimple.v().newMulExpr((Local) indexValue, IntConstant.v(2));
            Local newIndex = lg.generateLocal(((Local) indexValue).getType());
            body.getUnits().insertBefore(Jimple.v().newAssignStmt(newIndex, binExpr), stmt);
            // Same ordering as for writes, giving t = i*2; z_real = a[t]; t = t+1; z_imag = a[t].
            body.getUnits().insertAfter(cloneStmt, stmt);
            binExpr = Jimple.v().newAddExpr(newIndex, IntConstant.v(1));
            body.getUnits().insertAfter(Jimple.v().newAssignStmt(newIndex, binExpr), stmt);
            indexBoxReal.setValue(newIndex);
            indexBoxImag.setValue(newIndex);
            if (leftValue instanceof Local && ComplexUtils.isComplex(leftValue)) {
                leftOpBoxReal.setValue(getLocal((Local) leftValue, localsMap, COMPLEX_REAL));
                leftOpBoxImag.setValue(getLocal((Local) leftValue, localsMap, COMPLEX_IMAG));
                return true;
            } else {
                throw new RuntimeException("The left side must be complex local " + leftValue);
            }
        } else {
            throw new RuntimeException("Unsupport index value: " + indexValue.getClass().getName());
        }
        return false;
    }

    /**
     * Reads the last index of both the original access and the clone's, as for writes.
     */
    private boolean handleAssignmentRightValueHjArrayRef(Value leftValue, ValueBox leftOpBoxReal, ValueBox leftOpBoxImag,
            Value rightValue, ValueBox rightOpBoxImag, Stmt stmt, Body body, HashMap<String, Local> localsMap,
            LocalGenerator lg, Stmt cloneStmt) {
        List<HjValueBox> indexBoxesReal = ((HjArrayAccess) rightValue).getArrayIndex().getIndexBoxes();
        List<HjValueBox> indexBoxesImag = ((HjArrayAccess) rightOpBoxImag.getValue()).getArrayIndex().getIndexBoxes();
        ValueBox indexBoxReal = indexBoxesReal.get(indexBoxesReal.size() - 1);
        ValueBox indexBoxImag = indexBoxesImag.get(indexBoxesImag.size() - 1);
        return handleAssignmentRightValueArrayGeneric(leftValue, leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxImag,
                stmt, body, localsMap, lg, cloneStmt, indexBoxReal, indexBoxImag);
    }

    private boolean handleAssignmentRightValueArrayRef(Value leftValue, ValueBox leftOpBoxReal, ValueBox leftOpBoxImag,
            Value rightValue, ValueBox rightOpBoxImag, Stmt stmt, Body body, HashMap<String, Local> localsMap,
            LocalGenerator lg, Stmt cloneStmt) {
        ValueBox indexBoxReal = ((ArrayRef) rightValue).getIndexBox();
        ValueBox indexBoxImag = ((ArrayRef) rightOpBoxImag.getValue()).getIndexBox();
        return handleAssignmentRightValueArrayGeneric(leftValue, leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxImag,
                stmt, body, localsMap, lg, cloneStmt, indexBoxReal, indexBoxImag);
    }

    /**
     * Rewrites a parameter binding that involves a complex type and returns the updated
     * paramCounter, the number of extra parameter slots created so far. A complex parameter turns
     * into two identity statements over consecutive base-type parameters; a complex array
     * parameter keeps one statement with the retyped array and the shifted index. A right side
     * other than a ParameterRef throws.
     */
    private int handleIdentityStmt(Body body, HashMap<String, Local> localsMap, Stmt stmt, int paramCounter) {
        Stmt cloneStmt = (Stmt) stmt.clone();
        ValueBox leftOpBox = ((IdentityStmt) stmt).getLeftOpBox();
        ValueBox rightOpBox = ((IdentityStmt) stmt).getRightOpBox();
        Value leftValue = leftOpBox.getValue();
        Value rightValue = rightOpBox.getValue();
        if (!(leftValue instanceof Value) || !(rightValue instanceof ParameterRef)) {
            throw new RuntimeException("No supported identity right value: " + rightValue.getClass().getName());
        }
        ValueBox leftOpBoxImag = ((IdentityStmt) cloneStmt).getLeftOpBox();
        ValueBox rightOpBoxImag = ((IdentityStmt) cloneStmt).getRightOpBox();
        Type rightType = ((ParameterRef) rightValue).getType();
        if (ComplexUtils.isComplex(rightType)) {
            leftOpBox.setValue(getLocal((Local) leftValue, localsMap, COMPLEX_REAL));
            leftOpBoxImag.setValue(getLocal((Local) leftValue, localsMap, COMPLEX_IMAG));
            Type paramType = ComplexUtils.getComplexBaseType(rightType);
            ParameterRef paramRef = (ParameterRef) rightValue;
            // A complex parameter occupies two consecutive base-type slots: the real part takes
            // the parameter's index moved by paramCounter and the imaginary part the next one.
            rightOpBox.setValue(new ParameterRef(paramType, paramRef.getIndex() + paramCounter++));
            // With parameters (double, complex, complex, int): the first complex at index 1 with
            // counter 0 takes 1 and 2, counter 1; the second at index 2 takes 3 and 4, counter 2;
            // the int at index 3 is then shifted to 5 in visitStatements.
            rightOpBoxImag.setValue(new ParameterRef(paramType, paramRef.getIndex() + paramCounter));
            body.getUnits().insertAfter(cloneStmt, stmt);
        } else if (rightType instanceof ArrayType) {
            int numDim = ((ArrayType) rightType).numDimensions;
            Type baseType = ComplexUtils.getComplexBaseType((ArrayType) rightType);
            ArrayType arrayType = ArrayType.v(baseType, numDim);
            // The array keeps one slot but still moves by the slots earlier complex parameters
            // added; its left local was already retyped by transformLocalComplex.
            int refIndex = ((ParameterRef) rightValue).getIndex() + paramCounter;
            rightOpBox.setValue(new ParameterRef(arrayType, refIndex));
        }
        return paramCounter;
    }

    // transform region statement
    private void transformRegionStmt(Body body, HashMap<String, Local> localsMap, Stmt stmt) {
        // Only ComplexAccessorExpr regions are rewritten; other region statements stay. The kind
        // string serves as the getLocal subscript, so it has to equal "real" or "imag" for the
        // lookup to succeed.
        Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
        if (regionExpr instanceof ComplexAccessorExpr) {
            ComplexAccessorExpr complexAccessor = (ComplexAccessorExpr) regionExpr;
            String kind = complexAccessor.getKind();
            Local leftLocal = (Local) complexAccessor.getLeftLocal();
            Value rightValue = complexAccessor.getRightLocal();
            // Any constant here is treated as a ComplexConstant; the part is chosen by whether the
            // accessor is a ComplexRealExpr.
            if (rightValue instanceof Constant) {
                ComplexConstant cc = (ComplexConstant) rightValue;
                rightValue = regionExpr instanceof ComplexRealExpr ? cc.getReal() : cc.getImag();
            } else {
                rightValue = getLocal((Local) rightValue, localsMap, kind);
            }
            Stmt assignStmt = Jimple.v().newAssignStmt(leftLocal, rightValue);
            // The region statement is swapped for a plain assignment, so for a local z the left
            // local receives z_real or z_imag.
            body.getUnits().swapWith(stmt, assignStmt);
        }
    }

    // rebuild body local list
    private boolean transformLocalComplex(Body body, HashMap<String, Local> localsMap, ArrayList<Local> localsList) {
        // Builds the new local list in the original order. A complex local is left out and
        // replaced by two fresh base-type locals named with _real and _imag, registered in
        // localsMap for getLocal. A complex array local is kept but retyped in place to a
        // base-type array of the same dimensions. Returns whether any array was retyped.
        boolean hasComplexArray = false;
        Chain<Local> localsChain = body.getLocals();
        Iterator<Local> origLocalIter = localsChain.iterator();
        while (origLocalIter.hasNext()) {
            Local local = origLocalIter.next();
            if (ComplexUtils.isComplex(local.getType())) {
                Type baseType = ComplexUtils.getComplexBaseType(local.getType());
                Local local_real = Jimple.v().newLocal(local.getName() + UNDERSCORE_COMPLEX_REAL, baseType);
                Local local_imag = Jimple.v().newLocal(local.getName() + UNDERSCORE_COMPLEX_IMAG, baseType);
                localsList.add(local_real);
                localsList.add(local_imag);
                localsMap.put(local_real.getName(), local_real);
                localsMap.put(local_imag.getName(), local_imag);
            } else if (local.getType() instanceof ArrayType) {
                ArrayType arrayType = (ArrayType) local.getType();
                if (ComplexUtils.isComplex(arrayType)) {
                    Type baseType = ComplexUtils.getComplexBaseType(arrayType);
                    ArrayType arrType = ArrayType.v(baseType, arrayType.numDimensions);
                    local.setType(arrType);
                    hasComplexArray = true;
                    // Only one-dimensional locals enter the set: allocation doubles only the last
                    // dimension, so the outer length of a multi-dimensional array is already
                    // correct.
                    if (arrayType.numDimensions == 1) {
                        complexArrayRefSet.add(local);
                    }
                }
                localsList.add(local);
            } else {
                localsList.add(local);
            }
        }
        return hasComplexArray;
    }

    // transform binary op
    private void handleBinOp(AbstractBinopExpr binopExpr, ValueBox rightOpBox, ValueBox rightOpBoxImag, Stmt stmt,
            Body body, LocalGenerator lg, HashMap<String, Local> localsMap) {
        // Splits both operands into a, b and c, d for a+bi and c+di; each must be a split complex
        // local or a complex constant, otherwise it throws. Scalar statements go before stmt, and
        // every temporary takes the type of a.
        Value op1 = binopExpr.getOp1();
        Value op2 = binopExpr.getOp2();
        Value aVal, bVal, cVal, dVal;

        if (op1 instanceof Local) {
            aVal = getLocal((Local) op1, localsMap, COMPLEX_REAL);
            bVal = getLocal((Local) op1, localsMap, COMPLEX_IMAG);
        } else if (ComplexUtils.isComplexConstant(op1)) {
            ComplexConstant constant = (ComplexConstant) op1;
            aVal = constant.getReal();
            bVal = constant.getImag();
        } else
            throw new RuntimeException("Unsupport binop: " + op1);

        if (op2 instanceof Local) {
            cVal = getLocal((Local) op2, localsMap, COMPLEX_REAL);
            dVal = getLocal((Local) op2, localsMap, COMPLEX_IMAG);
        } else if (ComplexUtils.isComplexConstant(op2)) {
            ComplexConstant constant = (ComplexConstant) op2;
            cVal = constant.getReal();
            dVal = constant.getImag();
        } else
            throw new RuntimeException("Unsupport binop: " + op2);

        Type type = aVal.getType();
        // Addition and subtraction work part by part: (1+2i)+(3+4i) gives t1 = 4 and t2 = 6.
        if (binopExpr instanceof AddExpr) {
            Local t1Local = lg.generateLocal(type);
            Local t2Local = lg.generateLocal(type);

            Stmt acRealStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newAddExpr(aVal, cVal));
            body.getUnits().insertBefore(acRealStmt, stmt);

            Stmt acImagStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newAddExpr(bVal, dVal));
            body.getUnits().insertBefore(acImagStmt, stmt);

            rightOpBox.setValue(t1Local);
            rightOpBoxImag.setValue(t2Local);
        } else if (binopExpr instanceof SubExpr) {
            Local t1Local = lg.generateLocal(type);
            Local t2Local = lg.generateLocal(type);

            Stmt acRealStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newSubExpr(aVal, cVal));
            body.getUnits().insertBefore(acRealStmt, stmt);

            Stmt acImagStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newSubExpr(bVal, dVal));
            body.getUnits().insertBefore(acImagStmt, stmt);

            rightOpBox.setValue(t1Local);
            rightOpBoxImag.setValue(t2Local);
        } else if (binopExpr instanceof MulExpr) {
            // Multiplication computes (ac − bd) + (bc + ad)i with t1 and t2 reused, so t1 is final
            // before t2 is overwritten. For (1+2i)(3+4i): t1 = 3, t2 = 8, t1 = −5, then t2 = 6, t3
            // = 4, t2 = 10, giving −5+10i.
            Local t1Local = lg.generateLocal(type);
            Local t2Local = lg.generateLocal(type);
            Local t3Local = lg.generateLocal(type);

            Stmt acMulStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newMulExpr(aVal, cVal));
            body.getUnits().insertBefore(acMulStmt, stmt);

            Stmt bdMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(bVal, dVal));
            body.getUnits().insertBefore(bdMulStmt, stmt);

            Stmt realStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newSubExpr(t1Local, t2Local));
            body.getUnits().insertBefore(realStmt, stmt);

            Stmt bcMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(bVal, cVal));
            body.getUnits().insertBefore(bcMulStmt, stmt);

            Stmt adMulStmt = Jimple.v().newAssignStmt(t3Local, Jimple.v().newMulExpr(aVal, dVal));
            body.getUnits().insertBefore(adMulStmt, stmt);

            Stmt imagStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newAddExpr(t2Local, t3Local));
            body.getUnits().insertBefore(imagStmt, stmt);

            rightOpBox.setValue(t1Local);
            rightOpBoxImag.setValue(t2Local);
        } else if (binopExpr instanceof DivExpr) {
            Local t1Local = lg.generateLocal(type);
            Local t2Local = lg.generateLocal(type);
            Local t3Local = lg.generateLocal(type);
            Local t4Local = lg.generateLocal(type);

            // A divisor whose imaginary part is the literal 0.0 is a plain real, so each part is
            // divided by c alone: (6+4i)/(2+0i) gives 3 and 2. A zero held in a local takes the
            // general path.
            if ((dVal instanceof DoubleConstant && ((DoubleConstant) dVal).value == 0.0) ||
                    (dVal instanceof FloatConstant && ((FloatConstant) dVal).value == 0.0f)) {
                Stmt acDivStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newDivExpr(aVal, cVal));
                body.getUnits().insertBefore(acDivStmt, stmt);

                Stmt bcDivStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newDivExpr(bVal, cVal));
                body.getUnits().insertBefore(bcDivStmt, stmt);
            } else {
                // General division multiplies by the conjugate: real = (ac + bd)/(c² + d²),
                // imaginary = (bc − ad)/(c² + d²). The denominator is stored in t4 first because
                // t1 and t2 are overwritten next. For (1+2i)/(3+4i): t4 = 25, real = 11/25 = 0.44,
                // imaginary = (6 − 4)/25 = 0.08.
                Stmt ccMulStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newMulExpr(cVal, cVal));
                body.getUnits().insertBefore(ccMulStmt, stmt);

                Stmt ddMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(dVal, dVal));
                body.getUnits().insertBefore(ddMulStmt, stmt);

                Stmt ccddStmt = Jimple.v().newAssignStmt(t4Local, Jimple.v().newAddExpr(t1Local, t2Local));
                body.getUnits().insertBefore(ccddStmt, stmt);

                Stmt acMulStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newMulExpr(aVal, cVal));
                body.getUnits().insertBefore(acMulStmt, stmt);

                Stmt bdMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(bVal, dVal));
                body.getUnits().insertBefore(bdMulStmt, stmt);

                Stmt acbdStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newAddExpr(t1Local, t2Local));
                body.getUnits().insertBefore(acbdStmt, stmt);

                Stmt realStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newDivExpr(t1Local, t4Local));
                body.getUnits().insertBefore(realStmt, stmt);

                Stmt bcMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(bVal, cVal));
                body.getUnits().insertBefore(bcMulStmt, stmt);

                Stmt adMulStmt = Jimple.v().newAssignStmt(t3Local, Jimple.v().newMulExpr(aVal, dVal));
                body.getUnits().insertBefore(adMulStmt, stmt);

                Stmt bcadStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newSubExpr(t2Local, t3Local));
                body.getUnits().insertBefore(bcadStmt, stmt);

                Stmt imagStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newDivExpr(t2Local, t4Local));
                body.getUnits().insertBefore(imagStmt, stmt);
            }

            rightOpBox.setValue(t1Local);
            rightOpBoxImag.setValue(t2Local);
        } else if (binopExpr instanceof JEqExpr || binopExpr instanceof JNeExpr) {
            Local t1Local = lg.generateLocal(ByteType.v());
            Local t2Local = lg.generateLocal(ByteType.v());
            Local resLocal = lg.generateLocal(ByteType.v());
            Local cmpLocal = lg.generateLocal(ByteType.v());

            ValueBox op1Box = binopExpr.getOp1Box();
            ValueBox op2Box = binopExpr.getOp2Box();

            Expr ce = Jimple.v().newCmplExpr(aVal, cVal);
            Stmt acRealStmt = Jimple.v().newAssignStmt(t1Local, ce);
            body.getUnits().insertBefore(acRealStmt, stmt);

            ce = Jimple.v().newCmplExpr(bVal, dVal);
            Stmt acImagStmt = Jimple.v().newAssignStmt(t2Local, ce);
            body.getUnits().insertBefore(acImagStmt, stmt);

            ce = Jimple.v().newOrExpr(t1Local, t2Local);
            Stmt orStmt = Jimple.v().newAssignStmt(resLocal, ce);
            body.getUnits().insertBefore(orStmt, stmt);

            IntConstant cst = IntConstant.v(0);
            Stmt trueStmt = Jimple.v().newAssignStmt(cmpLocal, cst);
            body.getUnits().insertBefore(trueStmt, stmt);
            op1Box.setValue(resLocal);
            op2Box.setValue(cmpLocal);
        } else
            throw new RuntimeException("Unsupport binop expr: " + binopExpr);
    }

    /**
     * Finds a split part by name: z with subscript "real" looks up z_real. Throws when the local
     * was never split by transformLocalComplex, such as a non-complex local passed where a complex
     * one is expected.
     */
    private Local getLocal(Local local, HashMap<String, Local> localsMap, String subscript) {
        String name = local.getName() + "_" + subscript;
        Local newLocal = localsMap.get(name);
        if (newLocal != null)
            return newLocal;
        else
            throw new RuntimeException("Unrecognized local: " + local);
    }

    /**
     * Decides whether a statement needs lowering by checking each used and defined value for a
     * complex type (scalar, array, array view or constant) and whether it calls a method with a
     * replacement in methodMap. Array element definitions count only through the values the
     * statement uses, and any other unlisted definition kind throws.
     */
    private boolean hasComplex(Stmt stmt) {
        boolean hasComplex = false;

        List stmtUseBoxes = stmt.getUseBoxes();
        Iterator usesIter = stmtUseBoxes.iterator();
        while (usesIter.hasNext()) {
            ValueBox valueBox = (ValueBox) usesIter.next();
            Value value = valueBox.getValue();
            if (value instanceof Local || value instanceof SootFieldRef) {
                Type type = ((Local) value).getType();
                if (type instanceof ArrayType) {
                    hasComplex |= ComplexUtils.isComplex((ArrayType) type);
                } else {
                    hasComplex |= ComplexUtils.isComplex(type);
                }
            } else if (value instanceof NewArrayExpr) {
                Type baseType = ((NewArrayExpr) value).getBaseType();
                hasComplex |= ComplexUtils.isComplex(baseType);
            } else if (value instanceof NewMultiArrayExpr) {
                // For a multi-dimensional allocation the innermost base type is the one checked.
                Type baseType = ((NewMultiArrayExpr) value).getBaseType().baseType;
                hasComplex |= ComplexUtils.isComplex(baseType);
            } else if (value instanceof FieldRef) {
                Type type = ((FieldRef) value).getFieldRef().type();
                hasComplex |= ComplexUtils.isComplex(type);
                if (type instanceof ArrayType) {
                    hasComplex |= ComplexUtils.isComplex((ArrayType) type);
                }
            } else if (value instanceof HjArrayViewConstructor) {
                hasComplex |= ComplexUtils.isComplexArrayView(value.getType());
            } else if (ComplexUtils.isComplex(value)) {
                hasComplex = true;
            } else if (value instanceof ParameterRef) {
                Type type = ((ParameterRef) value).getType();
                hasComplex |= ComplexUtils.isComplex(type);
                if (type instanceof ArrayType) {
                    hasComplex |= ComplexUtils.isComplex((ArrayType) type);
                }
            }
        }

        List stmtDefBoxes = stmt.getDefBoxes();
        Iterator defsIter = stmtDefBoxes.iterator();
        while (defsIter.hasNext()) {
            ValueBox valueBox = (ValueBox) defsIter.next();
            Value value = valueBox.getValue();
            if (value instanceof Local) {
                Type type = ((Local) value).getType();
                hasComplex |= ComplexUtils.isComplex(type);
            } else if (value instanceof ArrayRef || value instanceof HjArrayAccess) {
                // array element definitions are accepted without a check
            } else if (value instanceof FieldRef) {
                Type type = ((FieldRef) value).getFieldRef().type();
                hasComplex |= ComplexUtils.isComplex(type);
                if (type instanceof ArrayType) {
                    hasComplex |= ComplexUtils.isComplex((ArrayType) type);
                }
            } else
                throw new RuntimeException("Unsupport def value: " + value.getClass().getName() + " in: " + stmt);
        }

        // Calls to a method with a replacement count even when no complex value appears in the
        // statement; a callee that cannot be resolved counts as having none.
        if (stmt.containsInvokeExpr()) {
            SootMethod method = null;
            try {
                method = stmt.getInvokeExpr().getMethod();
            } catch (Exception e) {
                method = null;
            }
            if (method != null && methodMap.containsKey(method.toString()))
                hasComplex = true;
        }

        return hasComplex;
    }

    /**
     * Returns null, leaving the call as is, when the target has no methodMap entry. Otherwise the
     * call is rebuilt against the replacement with each complex argument split in place into two,
     * so positions match the doubled parameters from handleMethods: f(x, z) becomes f(x, z_real,
     * z_imag). Instance calls keep their base and become virtual, special or otherwise interface
     * invokes; other call kinds print a message and return null.
     */
    protected InvokeExpr buildInvoke(InvokeExpr invokeExpr, HashMap<String, Local> localsMap) {
        SootMethodRef methodRef = invokeExpr.getMethodRef();
        if (methodRef == null)
            return null;
        SootMethod method = methodMap.get(methodRef.resolve().toString());
        if (method == null)
            return null;
        if (invokeExpr instanceof InstanceInvokeExpr) {
            InstanceInvokeExpr instanceInvokeExpr = (InstanceInvokeExpr) invokeExpr;
            Local baseLocal = (Local) instanceInvokeExpr.getBase();
            List<Value> params = new ArrayList<Value>();
            for (Value argValue : instanceInvokeExpr.getArgs()) {
                if (argValue instanceof Local || argValue instanceof SootFieldRef) {
                    Type type = ((Local) argValue).getType();
                    if (ComplexUtils.isComplex(type)) {
                        params.add(getLocal((Local) argValue, localsMap, COMPLEX_REAL));
                        params.add(getLocal((Local) argValue, localsMap, COMPLEX_IMAG));
                    } else
                        params.add(argValue);
                } else if (ComplexUtils.isComplexConstant(argValue)) {
                    ComplexConstant constant = (ComplexConstant) argValue;
                    params.add(constant.getReal());
                    params.add(constant.getImag());
                } else
                    params.add(argValue);
            }
            if (instanceInvokeExpr instanceof VirtualInvokeExpr)
                return Jimple.v().newVirtualInvokeExpr(baseLocal, method.makeRef(), params);
            else if (instanceInvokeExpr instanceof SpecialInvokeExpr)
                return Jimple.v().newSpecialInvokeExpr(baseLocal, method.makeRef(), params);
            return Jimple.v().newInterfaceInvokeExpr(baseLocal, method.makeRef(), params);
        } else if (invokeExpr instanceof StaticInvokeExpr) {
            return handleStaticInvokeExpr(invokeExpr, localsMap, method);
        } else {
            System.out.println("no not virtual invoke");
            return null;
        }
    }

    /**
     * Static form of the argument splitting in buildInvoke; here a constant is split when it is a
     * ComplexConstant instance.
     */
    private InvokeExpr handleStaticInvokeExpr(InvokeExpr invokeExpr, HashMap<String, Local> localsMap, SootMethod method) {
        StaticInvokeExpr staticInvokeExpr = (StaticInvokeExpr) invokeExpr;
        List<Value> params = new ArrayList<Value>();
        for (Value argValue : staticInvokeExpr.getArgs()) {
            if (argValue instanceof Local || argValue instanceof SootFieldRef) {
                Type type = ((Local) argValue).getType();
                if (ComplexUtils.isComplex(type)) {
                    params.add(getLocal((Local) argValue, localsMap, COMPLEX_REAL));
                    params.add(getLocal((Local) argValue, localsMap, COMPLEX_IMAG));
                } else
                    params.add(argValue);
            } else if (argValue instanceof ComplexConstant) {
                ComplexConstant constant = (ComplexConstant) argValue;
                params.add(constant.getReal());
                params.add(constant.getImag());
            } else
                params.add(argValue);
        }
        return Jimple.v().newStaticInvokeExpr(method.makeRef(), params);
    }

    /**
     * Replacement fields keyed by the original field's toString. A complex array field has only a
     * realFieldMap entry, its single retyped field; a complex scalar field has an entry in both
     * maps.
     */
    private HashMap<String, SootField> realFieldMap = new HashMap<String, SootField>();
    private HashMap<String, SootField> imagFieldMap = new HashMap<String, SootField>();
    private ArrayList<SootField> removedFields = new ArrayList<SootField>();
    /**
     * One-dimensional complex array locals of the body being lowered; visitStatements halves their
     * length reads and internalTransform clears the set.
     */
    private HashSet<Local> complexArrayRefSet = new HashSet<Local>();

    /**
     * Returns the replacement of an original field, creating it on first use and caching it so
     * every body shares the same new fields. A complex field yields name_real and name_imag of the
     * base type with the original modifiers; a complex array field yields a retyped array field of
     * the same name. A subscript starting with "real" selects the real field, anything else the
     * imaginary one; it may be null only for array fields, which return before it is read. Any
     * other field type throws.
     */
    private SootField buildField(SootFieldRef fieldRef, String subscript) {
        SootField field = fieldRef.resolve();
        Type fieldType = field.getType();
        String fieldToString = field.toString();
        SootField realField, imagField;
        if (!realFieldMap.containsKey(fieldToString)) {
            SootClass declClass = fieldRef.declaringClass();
            if (!ComplexUtils.isComplex(fieldType)) {
                if (fieldType instanceof ArrayType) {
                    ArrayType arrayType = (ArrayType) fieldType;
                    int numDim = arrayType.numDimensions;
                    if (ComplexUtils.isComplex(arrayType)) {
                        Type complexBaseType = ComplexUtils.getComplexBaseType(arrayType);
                        SootField arrayField = new SootField(field.getName(),
                                ArrayType.v(complexBaseType, numDim),
                                field.getModifiers());
                        // The new array field shares the original's name and sits beside it in the
                        // class until cleanClass removes the original.
                        declClass.addField(arrayField);
                        realFieldMap.put(fieldToString, arrayField);
                        removeFieldMap.put(fieldToString, field);
                        return arrayField;
                    } else
                        throw new RuntimeException("Wrong array field type: " + arrayType.baseType);
                }
                throw new RuntimeException("Wrong type: " + fieldType);
            }
            Type fieldJavaType = ComplexUtils.getComplexBaseType(fieldType);
            realField = new SootField(field.getName() + UNDERSCORE_COMPLEX_REAL, fieldJavaType, field.getModifiers());
            imagField = new SootField(field.getName() + UNDERSCORE_COMPLEX_IMAG, fieldJavaType, field.getModifiers());
            declClass.addField(realField);
            declClass.addField(imagField);
            realFieldMap.put(fieldToString, realField);
            imagFieldMap.put(fieldToString, imagField);
            removeFieldMap.put(fieldToString, field);
        } else {
            realField = realFieldMap.get(fieldToString);
            imagField = imagFieldMap.get(fieldToString);
            if (imagField == null)
                return realField;
        }
        if (subscript.startsWith(COMPLEX_REAL))
            return realField;
        return imagField;
    }

    /**
     * Gives each method with complex parameters or a complex-array return a replacement signature:
     * each complex parameter becomes two base-type parameters and complex arrays become base-type
     * arrays of the same dimensions. Methods returning a complex value get no replacement and are
     * only removed.
     */
    public void handleMethods(Iterator<SootClass> classIter) {
        ArrayList<SootMethod> newMethodList = new ArrayList<SootMethod>();
        ArrayList<SootMethod> removeMethodList = new ArrayList<SootMethod>();
        while (classIter.hasNext()) {
            newMethodList.clear();
            SootClass checkClass = classIter.next();
            Iterator methodIter = checkClass.methodIterator();
            SootMethod method;
            while (methodIter.hasNext()) {
                method = (SootMethod) methodIter.next();
                boolean hasComplex = false;

                if (ComplexUtils.isComplex(method.getReturnType())) {
                    removeMethodList.add(method);
                    continue;
                }

                Iterator origParamTypes = method.getParameterTypes().iterator();
                ArrayList<Type> paramTypes = new ArrayList<Type>();
                Type type;
                while (origParamTypes.hasNext()) {
                    type = (Type) origParamTypes.next();
                    if (ComplexUtils.isComplex(type)) {
                        Type baseType = ComplexUtils.getComplexBaseType(type);
                        paramTypes.add(baseType);
                        paramTypes.add(baseType);
                        hasComplex = true;
                    } else if (type instanceof ArrayType) {
                        ArrayType arrayType = (ArrayType) type;
                        if (ComplexUtils.isComplex(arrayType)) {
                            Type baseType = ComplexUtils.getComplexBaseType(arrayType);
                            paramTypes.add(ArrayType.v(baseType, arrayType.numDimensions));
                            hasComplex = true;
                        } else {
                            paramTypes.add(type);
                        }
                    } else {
                        paramTypes.add(type);
                    }
                }

                Type retType = method.getReturnType();
                if (retType instanceof ArrayType) {
                    ArrayType arrayType = (ArrayType) retType;
                    if (ComplexUtils.isComplex(arrayType)) {
                        Type baseType = ComplexUtils.getComplexBaseType(arrayType);
                        retType = ArrayType.v(baseType, arrayType.numDimensions);
                        hasComplex = true;
                    }
                }

                if (hasComplex) {
                    SootMethod newMethod = new SootMethod(method.getName(), paramTypes,
                            retType, method.getModifiers());
                    // The replacement is given the Body object retrieved from the old method, if it
                    // has one.
                    if (method.isConcrete())
                        newMethod.setActiveBody(method.retrieveActiveBody());
                    // Keys are the old method's toString, which hasComplex and buildInvoke compare
                    // with the resolved target of each call.
                    methodMap.put(method.toString(), newMethod);
                    removeMethodMap.put(method.toString(), method);
                    newMethodList.add(newMethod);
                }
            }
            // New methods are added only after the loop over this class's methods ends, so the
            // class does not change while its method iterator is in use.
            for (SootMethod newMethod : newMethodList)
                checkClass.addMethod(newMethod);

            // removeMethodList is not cleared between classes, so each class is asked to remove
            // every method collected so far; any exception raised by a removal is discarded.
            for (SootMethod removedMethod : removeMethodList) {
                try {
                    checkClass.removeMethod(removedMethod);
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Inlines, in every concrete method, each call whose resolved callee returns a complex value,
     * and returns whether any call was inlined. The snapshot iterator skips the statements the
     * inliner adds, so calls brought in by an inlined body are only reached by another call to
     * this method.
     */
    public boolean inlineComplex(Iterator<SootClass> classIter) {
        boolean hasInlining = false;
        while (classIter.hasNext()) {
            SootClass checkClass = classIter.next();
            Iterator methodIter = checkClass.methodIterator();
            SootMethod method;
            while (methodIter.hasNext()) {
                method = (SootMethod) methodIter.next();
                if (!method.isConcrete())
                    continue;
                Body body = method.retrieveActiveBody();
                Iterator unitIter = body.getUnits().snapshotIterator();
                while (unitIter.hasNext()) {
                    Stmt stmt = (Stmt) unitIter.next();
                    if (stmt.containsInvokeExpr()) {
                        SootMethod calleeMethod = null;
                        try {
                            calleeMethod = stmt.getInvokeExpr().getMethod();
                        } catch (Exception e) {
                            calleeMethod = null;
                        }
                        if (calleeMethod == null)
                            continue;
                        if (ComplexUtils.isComplex(calleeMethod.getReturnType())) {
                            SiteInliner.inlineSite(calleeMethod, stmt, method);
                            hasInlining = true;
                        }
                    }
                }
            }
        }
        return hasInlining;
    }

    /**
     * Releases the bodies of the methods replaced in handleMethods and removes them, then removes
     * the fields buildField replaced. buildField resolves references to these original fields to
     * find their replacements, so this step belongs after every body has been transformed.
     */
    public void cleanClass() {
        Object[] methods = removeMethodMap.values().toArray();
        for (int i = 0; i < methods.length; i++) {
            SootMethod method = (SootMethod) methods[i];
            SootClass declClass = method.getDeclaringClass();
            method.releaseActiveBody();
            declClass.removeMethod(method);
        }
        Object[] fields = removeFieldMap.values().toArray();
        for (int i = 0; i < fields.length; i++) {
            SootField field = (SootField) fields[i];
            SootClass declClass = field.getDeclaringClass();
            declClass.removeField(field);
        }
    }

}
