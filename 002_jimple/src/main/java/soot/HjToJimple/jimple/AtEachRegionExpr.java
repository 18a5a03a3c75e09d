/*
 * Declares what an atEach region entry offers. It holds lists of captured locals, phasers and
 * places, and a distribution. The single-element add, remove and has methods report a boolean,
 * while the list forms take whole lists.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.Local;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;

/**
 * An atEach region entry: its captured locals, its phasers, its places and its distribution.
 */
public interface AtEachRegionExpr {
	void addLocal(Local local);

	List<Local> getLocals();

	void addLocals(List<Local> local);

	void setLocals(List<Local> local);

	void setPhasers(List<Phaser> phaser);

	List<Phaser> getPhasers();

	boolean isDist();

	void setDist(Dist dist);

	Dist getDist();

	boolean addPhaser(Phaser phaser);

	void addPhasers(List<Phaser> phaserList);

	boolean removePhaser(Phaser phaser);

	boolean hasPhaser(Phaser phaser);

	boolean addPlace(Place place);

	void addPlaces(List<Place> place);

	boolean removePlace(Place place);

	boolean hasPlace(Place place);
}
