// Stand-in for the host IDE's REST answer: status and text.
package org.talend.repository.remoteprovider.rest;

public interface ITalendRestResponse {

    int status();

    String text();
}
