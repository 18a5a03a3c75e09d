/*
 * Runs the work-stealing compilation. After redundant async elimination and choosing a class
 * builder by runtime policy, it gathers application methods and rebuilds their region trees. It
 * then finds main and the methods containing finish-async continuations, and through a call-graph
 * fixed point every application caller of those. Each such method gets a fast clone and a
 * HabAttrBox, its asyncs are extracted and frame classes are built; methods whose box is not an
 * exec method are removed at the end. The builder field must be set before hjWSTransform, since
 * every stage calls it.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import soot.HjToJimple.G;
import soot.HjToJimple.util.RSTNode;
import soot.Local;
import soot.Scene;
import soot.SceneTransformer;
import soot.Singletons;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;

/** 
 * The work stealing compilation phase 
 */

public class HjWSTranslator extends SceneTransformer 
{

	public HjWSTranslator(Singletons.Global g) {

	}

	public static HjWSTranslator v() { 
		return G.v().soot_HjToJimple_jimple_HjWSTranslator();
	}
	
	/**
	 * The policy check must come before hjWSTransform, because habRTClassBuilder stays null until
	 * one branch sets it. A policy that is neither work-first nor help-first stops the phase.
	 */
	protected void internalTransform(String phaseName, Map opts) {
		HjRedundantAsyncElim.v().raeTransform();
		if (TargetedHjRuntime.isRuntimeWorkStealingWorkFirst()) {
			habRTClassBuilder = HabRTWFClassBuilder.v();
		} else if (TargetedHjRuntime.isRuntimeWorkStealingHelpFirst()) {
			habRTClassBuilder = HabRTClassBuilder.v();
		} else {
			throw new RuntimeException("Unrecognized work-stealing code generation policy");
		}
		hjWSTransform(phaseName, opts);
	}
	
	protected ArrayList<SootClass> extraClasses = new ArrayList<SootClass>(); 
	protected HabRTClassBuilder habRTClassBuilder;
	
	protected void hjWSTransform(String phaseName, Map opts) {
		//get all the methods in the application classes
		HashSet<SootMethod> appMethodSet = new HashSet<SootMethod>();
		HashMap<SootMethod, HabAttrBox> contMethodMap = new HashMap<SootMethod, HabAttrBox>(); 
		HashSet<SootMethod> methodContSet = new HashSet<SootMethod>();
		
		collectAppMethods(appMethodSet);
				
		//build the rst within the java code layer
		rebuildRST(appMethodSet);
				
		//find the methods with possible continuation
		collectContMethods(appMethodSet, contMethodMap, methodContSet);

		//method extraction for each async which is within a continuation
		extractAsyncs(contMethodMap);

		// Reused for every method and cleared before each frame class, so buildFrameClass always
		// starts from empty maps.
		HashMap<Local, SootField> local2FieldMap = new HashMap<Local, SootField>();
		HashMap<SootField, Local> field2LocalMap = new HashMap<SootField, Local>();
		HabAttrBox mainHabBox = null;
		Iterator<SootMethod> methodIt = contMethodMap.keySet().iterator();
		while (methodIt.hasNext()) {
			SootMethod method = methodIt.next();
			HabAttrBox habBox = contMethodMap.get(method);
			if (method.getSubSignature().equals("void main(java.lang.String[])")) {
				mainHabBox = habBox;
			}
			// A frame class is built for a method with a continuation, and always for a method
			// whose box is not an exec method. Exec methods first get their tree rebuilt, because
			// async extraction changed their body.
			if (habRTClassBuilder.hasContinuation(HjRSTTranslator.v().getRSTNode(method), contMethodMap, false) || (!habBox.isExecMethod())) {
				if (habBox.isExecMethod()) {
					HjRSTTranslator.v().rebuildRST(method.retrieveActiveBody(), null, null);
					
					habRTClassBuilder.v().resetMethodInvoke(HjRSTTranslator.v().getRSTNode(method), habBox, contMethodMap);
					// Under the adaptive runtime, an exec method with no async gets no frame
					// class.
					if (TargetedHjRuntime.isRuntimeWorkStealingAdaptive() && (!habRTClassBuilder.hasAsync(HjRSTTranslator.v().getRSTNode(method)))) {
						continue;
					}
				}
								
				// build frame class
				local2FieldMap.clear();
				field2LocalMap.clear();
				SootClass frameClass = habRTClassBuilder.buildFrameClass(method, contMethodMap, habBox, local2FieldMap, field2LocalMap);
				habBox.setFrameClass(frameClass);
			}			
		}
		
    	//cleanup the method bodies within the continuation methods
		cleanMethods(contMethodMap);		
	}
	
	/**
	 * Copies the keys first, so the loop walks a fixed snapshot even if extraction adds entries to
	 * contMethodMap. The calls get counters 10 apart: 10, 20, 30 and so on, in snapshot order.
	 */
	protected void extractAsyncs(HashMap<SootMethod, HabAttrBox> contMethodMap) {		
		Iterator<SootMethod> methodIt = contMethodMap.keySet().iterator();
		ArrayList<SootMethod> methodList = new ArrayList<SootMethod>();
		while (methodIt.hasNext()) {
			methodList.add(methodIt.next());
		}
		int methodCounter = 0;
		methodIt = methodList.iterator();
        while (methodIt.hasNext()) {
        	SootMethod method = methodIt.next();
        	//hacking fix for identity problems: add identity stmts for params that share the same name with locals
    		habRTClassBuilder.identityLocals(method);
    		habRTClassBuilder.extractAsync(method, method, HjRSTTranslator.v().getRSTNode(method), contMethodMap, methodCounter += 10);
		}       
	}
	
	/**
	 * Runs last, after frame classes exist. Methods whose box is not an exec method lose their
	 * body and are deleted from their declaring class.
	 */
	protected void cleanMethods(HashMap<SootMethod, HabAttrBox> contMethodMap) {
		Iterator<SootMethod> methodIt = contMethodMap.keySet().iterator();
		while (methodIt.hasNext()) {
			SootMethod method = methodIt.next();
			HabAttrBox habBox = contMethodMap.get(method);
			if (!habBox.isExecMethod()) {
				method.releaseActiveBody();
				method.getDeclaringClass().removeMethod(method);
			}
		}
	}
	
	protected void rebuildRST(HashSet<SootMethod> appMethodSet) {
		Iterator<SootMethod> methodIt = appMethodSet.iterator();
		while (methodIt.hasNext()) {
			HjRSTTranslator.v().rebuildRST(methodIt.next().retrieveActiveBody(), null, null);
		}
	}
	
	/**
	 * Skips constructors, methods without an active body, and methods whose direct superclass
	 * declares a concrete method with the same sub-signature.
	 */
	protected void collectAppMethods(HashSet<SootMethod> appMethodSet) {
		Iterator<SootClass> classIt = Scene.v().getApplicationClasses().iterator();
		while (classIt.hasNext()) {
			SootClass appClass = classIt.next();
			Iterator<SootMethod> methodIt = appClass.getMethods().listIterator();
			while (methodIt.hasNext()) {
				SootMethod method = methodIt.next();
				if ((!method.getName().startsWith("<init>")) && method.hasActiveBody() && (!isConcreteMethod(method, appClass.getSuperclass()))) {
					appMethodSet.add(method);
				}
			}
		}		
	}
	
	/**
	 * Seeds the map in one pass, then repeats passes until one adds no method. Each pass that
	 * changes anything adds at least one of the finite application methods, so the loop ends.
	 */
	protected void collectContMethods(HashSet<SootMethod> appMethodSet, HashMap<SootMethod, HabAttrBox> contMethodMap, HashSet<SootMethod> methodContSet) {
		// scan the finish-async in each method
		Iterator<SootMethod> methodIt = appMethodSet.iterator();
		while (methodIt.hasNext()) {
			SootMethod method = methodIt.next();			
			if ((appMethodSet.contains(method)) && checkFinishAsync(HjRSTTranslator.v().getRSTNode(method))) {
				//create fast clone method
				HabAttrBox habBox = new HabAttrBox();
				SootMethod fcMethod = habRTClassBuilder.createFCMethod(method, habBox);
				habBox.setFastClone(fcMethod);
				contMethodMap.put(method, habBox);
				methodContSet.add(method);
			} else if (method.getSubSignature().equals("void main(java.lang.String[])")) {
				HabAttrBox habBox = new HabAttrBox();
				SootMethod fcMethod = habRTClassBuilder.createFCMethod(method, habBox);
				habBox.setFastClone(fcMethod);
				contMethodMap.put(method, habBox);
				methodContSet.add(method);
			}			
		}
		
        //identify the methods that may invoke those methods that have continuation inside, transitively.
		//create fast clone methods for them. Note that this requires a fixed point analysis.
		CallGraph cg = Scene.v().getCallGraph();
		boolean change = true;
		while (change) {
			change = false;
			methodIt = appMethodSet.iterator();
			while (methodIt.hasNext()) {
				SootMethod method = methodIt.next();
				// Example: main calls A, and A calls B, where B has a finish-async. The first pass
				// seeds B and main; a later pass adds A because one of its call-graph edges
				// reaches B; the next pass adds nothing and the loop stops. Callers outside
				// appMethodSet are never added, and methods added here go only into the map, not
				// into methodContSet.
				if (!contMethodMap.containsKey(method)) {
					Iterator<Edge> edgeIt = cg.edgesOutOf(method);
					while (edgeIt.hasNext()) {
						Edge edge = edgeIt.next();
						if (contMethodMap.containsKey(edge.tgt())) {
							HabAttrBox habBox = new HabAttrBox();
							SootMethod fcMethod = habRTClassBuilder.createFCMethod(method, habBox);
							habBox.setFastClone(fcMethod);
							contMethodMap.put(method, habBox);								
							change = true;
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the two-argument hasContinuation, unlike the three-argument form with contMethodMap
	 * used when building frames.
	 */
	protected boolean checkFinishAsync(RSTNode methodRST) {
		return habRTClassBuilder.hasContinuation(methodRST, false);
	}
	
	// check whether the superclass declares a concrete method with the same sub-signature
	protected boolean isConcreteMethod(SootMethod method, SootClass superClass) {
		// Only the class passed in is queried. An abstract declaration there counts as false, as
		// does no declaration at all.
		if (superClass.declaresMethod(method.getSubSignature())) {
			SootMethod superMethod = superClass.getMethod(method.getSubSignature());
			if (superMethod.isConcrete()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
    }
}
