/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.alvafen.app.settings.model;

public class SettingsModel {
}
