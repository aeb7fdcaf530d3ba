/*
 * Event-bus message that GooglePlayLocationProvider posts, wrapping each location it judges better
 * than the previous one.
 */
package com.lanlalix.ecrumb.app.location;

import com.lanlalix.ecrumb.app.classes.EcrumbLocation;

public class LocationReceivedMessageEvent
{
    public EcrumbLocation location;
    public LocationReceivedMessageEvent(EcrumbLocation loc)
    {
        location = loc;
    }
}
