/*
 * Stand-in for the platform's own jar platform2mca (not to be had outside the platform): the API that
 * the business application's factory implements.
 */
package ru.fentetec.platform.business;

public interface BusinessApplicationFactory {

    String getSchema();
}
