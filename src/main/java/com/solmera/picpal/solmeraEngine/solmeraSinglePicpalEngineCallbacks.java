/*
 * Declares an empty public class with no fields, methods or nested types.
 */
package com.solmera.picpal.solmeraEngine;

public class solmeraSinglePicpalEngineCallbacks {

}
