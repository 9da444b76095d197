// Stand-in for the ad network's SDK, which no registry here serves: it never has an ad to give.
package com.wortise.ads

/** Why an ad could not be loaded or shown. */
enum class AdError {
    NO_FILL,
    NOT_AVAILABLE
}
