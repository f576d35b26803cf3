/*
 * Wraps a non-null list of CertificateInfo entries as abilityEncourages.
 */
package com.dratavia.abc.bean

data class AbilityEncourages(
    var abilityEncourages: List<CertificateInfo>
)
