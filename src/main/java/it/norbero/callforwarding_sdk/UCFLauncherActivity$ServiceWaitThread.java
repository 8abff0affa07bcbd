package it.norbero.callforwarding_sdk;
