// Stands in for MSA's IdSupplier (com.bun.supplier): whether the device gives an OAID, and the OAID.
package com.bun.supplier;

public interface IdSupplier {

    boolean isSupported();

    String getOAID();
}
