/*
 * Tax base kinds; the only kind declared here is NONE.
 */
package com.example.ui

enum class TaxBaseType {
    NONE
}
