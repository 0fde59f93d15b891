/*
 * Stand-in for the ad service's AdRequest (com.google.ads): an ad service is not rebuilt here.
 */
package com.google.ads;

public class AdRequest {
}
