/*
 * Plain mutable pair of an integer id and a name, with no behavior of its own.
 */
package cn.quavilix.audio.json;

public final class IdNameHolder {
	public int id;
	public String name;
}
