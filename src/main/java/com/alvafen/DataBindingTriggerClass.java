/*
 * Empty class with no members; it holds no state and runs nothing.
 */
package com.alvafen;

public class DataBindingTriggerClass {
}
