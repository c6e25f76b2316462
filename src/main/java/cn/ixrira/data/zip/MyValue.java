/*
 * Holds a Long and an Integer field, both starting at zero, that callers can reassign.
 */
package cn.ixrira.data.zip;

class MyValue {
	public Long lvalue = new Long(0L);
	public Integer value = new Integer(0);
}
