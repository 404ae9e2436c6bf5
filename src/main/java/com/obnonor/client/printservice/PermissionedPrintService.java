/*
 * Print service type implemented by PermissionedPrintServiceImpl; adds nothing to PrintService.
 */
package com.obnonor.client.printservice;

public interface PermissionedPrintService extends PrintService 
{
}
