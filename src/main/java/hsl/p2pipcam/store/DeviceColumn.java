/*
 * Column names of the device table; DatabaseHelper builds its CREATE statement from them, and
 * DeviceDao uses them for values and cursor lookups.
 */
package hsl.p2pipcam.store;

public interface DeviceColumn {
	public final static String ID = "_id";
	public final static String DID = "did";
	public final static String NAME = "name";
	public final static String PASSWD = "passwd";
	public final static String USERNAME = "username";
	public final static String IP = "ip";
	public final static String PORT = "port";
	public final static String TYPE = "type";
	public final static String MAC = "mac";
}
