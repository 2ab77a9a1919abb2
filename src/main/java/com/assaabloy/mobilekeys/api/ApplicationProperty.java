package com.assaabloy.mobilekeys.api;

/**
 * A property of the application that is reported to the server with the endpoint.
 */
public class ApplicationProperty {
}
