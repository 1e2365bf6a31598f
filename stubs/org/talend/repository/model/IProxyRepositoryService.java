// Stand-in for the host IDE's repository service: only whether the full logon has finished, which the host sets.
package org.talend.repository.model;

public interface IProxyRepositoryService {

    ProxyRepositoryFactory FACTORY = new ProxyRepositoryFactory();

    static IProxyRepositoryService get() {
        return () -> FACTORY;
    }

    ProxyRepositoryFactory getProxyRepositoryFactory();

    class ProxyRepositoryFactory {

        private volatile boolean fullLogonFinished;

        public boolean isFullLogonFinished() {
            return fullLogonFinished;
        }

        public void setFullLogonFinished(boolean fullLogonFinished) {
            this.fullLogonFinished = fullLogonFinished;
        }
    }
}
