/*
 * Declares an empty class with no fields or methods.
 */
package com.solmera.picpal.solmeraEngine;

public class solmeraDatabaseEngine {

}
