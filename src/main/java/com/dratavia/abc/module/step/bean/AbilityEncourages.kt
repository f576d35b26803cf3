/*
 * Wraps a list of CertificateInfo entries in one mutable, value-compared holder.
 */
package com.dratavia.abc.module.step.bean

data class AbilityEncourages(var abilityEncourages: List<CertificateInfo>)
