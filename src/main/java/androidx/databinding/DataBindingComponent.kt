package androidx.databinding

/** Written by the data-binding compiler in a normal build; this app binds by hand. */
interface DataBindingComponent
