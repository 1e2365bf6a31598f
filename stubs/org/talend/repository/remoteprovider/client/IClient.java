// Stand-in for the host IDE's remote repository client type.
package org.talend.repository.remoteprovider.client;

public interface IClient {
}
