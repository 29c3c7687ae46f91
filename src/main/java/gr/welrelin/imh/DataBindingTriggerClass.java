/*
 * An empty class with no members; nothing in it is called or stored.
 */
package gr.welrelin.imh;

public class DataBindingTriggerClass {
}
