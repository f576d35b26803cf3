// Stands in for MSA's IIdentifierListener (com.bun.supplier): the answer to InitSdk.
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
