/*
 * Holds the state of an at-each region entry: the locals it carries, the phasers it registers
 * with, and one distribution object that is either a Dist or an HjArray. The list mutators and
 * setters change these three fields, and getUseBoxes, clone and toString read them back. Places
 * are never stored.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjArray;
import soot.HjToJimple.util.HjObject;
import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.RefType;
import soot.Type;
import soot.ValueBox;

@SuppressWarnings("serial")
public class HjAtEachRegionExpr extends HjRegionEntry implements
		AtEachRegionExpr {

	/**
	 * The list constructors and setLocals keep the caller's list itself, so later adds through
	 * addLocal or addLocals change that same list.
	 */
	protected List<Local> 	locals;
	protected List<Phaser> phasers;
	/**
	 * One slot shared by setDist and setHjArray, so the later call wins. The no-argument
	 * constructor leaves it null, which getUseBoxes skips and toString prints as null.
	 */
	protected HjObject 		dist;
	
	public HjAtEachRegionExpr() {
		super();
		this.locals  = new ArrayList<Local>();		
		this.phasers = new ArrayList<Phaser>();		
	}
	
	public HjAtEachRegionExpr(List<Local> locals, List<Phaser> phasers, HjObject dist) {
		super();
		this.locals  = locals;		
		this.phasers = phasers;		
		this.dist    = dist;
	}
	
	/**
	 * Used by clone. Unlike the other constructors, it also carries over regionExit.
	 */
	public HjAtEachRegionExpr(List<Local> locals, List<Phaser> phasers, HjObject dist, RegionExit regionExit) {
		this.locals  = locals;		
		this.phasers = phasers;		
		this.dist    = dist;
		this.regionExit = regionExit;
	}

	@Override
	public void addLocal(Local local) {
		locals.add(local);
	}

	@Override
	public List<Local> getLocals() {
		return locals;
	}

	@Override
	public void addLocals(List<Local> local) {
		locals.addAll(local);
	}

	@Override
	public void setLocals(List<Local> local) {
		this.locals = local;
	}

	@Override
	public void setPhasers(List<Phaser> phaser) {
		phasers = phaser;
	}

	@Override
	public List<Phaser> getPhasers() {
		return phasers;
	}
	
	@Override
	public boolean isDist() {
		return (dist instanceof Dist);
	}

	@Override
	public void setDist(Dist dist) {
		this.dist = dist;
	}

	/**
	 * Casts without checking. isDist tells whether the cast will succeed, and a null dist comes
	 * back as null.
	 */
	@Override
	public Dist getDist() {
		return (Dist)dist;
	}
	
	public void setHjArray(HjArray array) {
		dist = array;
	}
	public HjArray getHjArray() {
		return ((HjArray)dist);
	}
	
	@Override
	public boolean addPhaser(Phaser phaser) {
		// Membership uses the list's contains, so a phaser already present is rejected with false.
		if(phasers.contains(phaser))
			return false;
		
		phasers.add(phaser);
		return true;
	}

	@Override
	public void addPhasers(List<Phaser> phaserList) {
		// Appends without addPhaser's duplicate check, so the same phaser can end up listed twice.
		phasers.addAll(phaserList);
	}
	
	@Override
	public boolean removePhaser(Phaser phaser) {
		if(phasers.contains(phaser)) {
			// Removes only the first matching entry; a second copy added through addPhasers stays.
			phasers.remove(phaser);
			return true;
		}else
			return false;
	}

	@Override
	public boolean hasPhaser(Phaser phaser) {
		return phasers.contains(phaser);
	}
	
	@Override
	public boolean addPlace(Place place) {
		// Places are not tracked for this region, so every place method does nothing and reports
		// false.
		return false;
	}

	@Override
	public void addPlaces(List<Place> place) {}

	@Override
	public boolean removePlace(Place place) {
		return false;
	}

	@Override
	public boolean hasPlace(Place place) {
		return false;
	}
	
	@Override
	public List getUseBoxes() {
		// Boxes come in this order: the distribution's, then each phaser's, then one new
		// HjValueBox per local. With two locals and no dist or phasers, the list holds two boxes.
		ArrayList useBoxesList = new ArrayList();
		if (dist != null) useBoxesList.addAll(dist.getUseBoxes()); 
		for(Phaser p: phasers) {
			useBoxesList.addAll(p.getUseBoxes());
		}
        for(Local l: locals) {
        	ValueBox vb = new HjValueBox(l);
        	useBoxesList.add(vb);        		
        }
		return useBoxesList;
	}
	
	@Override
	public Type getType() {
		return RefType.v();
	}

	@Override
	public Object clone() {		
		// The distribution is cloned, but locals and phasers are the same list objects, so changes
		// to either list show in both copies.
		return new HjAtEachRegionExpr(locals, phasers, dist == null ? null : (HjObject) dist.clone(), regionExit);
	}
	
	@Override
	public String toString() {
		// With locals a and b and no phasers this yields "AtEachRegion Entry Locals: a b ", then
		// an empty phaser line and "Distribution: null".
		String str = entryType() + "Region Entry Locals: ";
		for(Local l: locals)
			str += l + " ";
		str += "\n Region Phasers: ";
		for(Phaser p: phasers)
			str += p + " ";
		str += "\n Distribution: " + dist;
		return str;
	}

	@Override
	public String entryType() {
		return "AtEach";
	}

}
