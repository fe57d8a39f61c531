/*
 * Prints a fixed greeting to standard output when sayHello is called.
 */
package cn.callalin.android.common;

public class Test {
	public void sayHello() {
		System.out.println("Hello World!");
	}
}
