/*
 * Marker interface that adds no members to Service and gives the licensing service its own type.
 */
package com.obnonor.server.licensing;

import com.obnonor.server.services.Service;

public interface LicensingService extends Service {}
