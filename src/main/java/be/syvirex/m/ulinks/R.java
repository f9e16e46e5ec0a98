package be.syvirex.m.ulinks;

public final class R {
}
