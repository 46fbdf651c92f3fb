// Stands in for smack's BOSHConfiguration (smack-bosh), which no served 3.x version of smack has.
package org.jivesoftware.smack;

/**
 * The configuration of a connection over BOSH to the given server and port.
 */
public class BOSHConfiguration extends ConnectionConfiguration {

	public BOSHConfiguration(String server, int port) {
		super(server, port);
	}

}
