/*
 * Declares ActivityHelper, a class with no members.
 */
package com.zalremex.creditlog

class ActivityHelper
