package soot.HjToJimple;

import soot.Body;
import soot.javaToJimple.DefaultLocalGenerator;

/**
 * Makes fresh locals in a body.
 */
public class LocalGenerator extends DefaultLocalGenerator {
	/**
	 * The locals it generates are added to the body passed here.
	 */
	public LocalGenerator(Body body) {
		super(body);
	}
}
