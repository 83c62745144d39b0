/*
 * Maps class names between web-side and JAXB-side naming in both directions.
 */
package it.csi.csi.wrapper.message.jaxb;

public interface JAXBClassNameMapHandler {

	public abstract String toJAXB(String webClassName);
	
	public abstract  String toCSI(String jaxbClassName);

}
