package com.ixravio.ion.gson;

/**
 * Base of the model classes that Gson fills from JSON.
 */
public class IonModel {
}
