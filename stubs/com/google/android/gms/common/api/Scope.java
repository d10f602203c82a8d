// Stand-in for Google Play services (com.google.android.gms.common.api): an OAuth scope asked for at sign-in.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    /**
     * An empty URI is accepted here, whereas the real Scope rejects it.
     */
    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).scopeUri.equals(scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }
}
