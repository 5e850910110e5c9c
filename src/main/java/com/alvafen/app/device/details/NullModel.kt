/*
 * Declares an empty class with no members or behavior.
 */
package com.alvafen.app.device.details

class NullModel {
}
