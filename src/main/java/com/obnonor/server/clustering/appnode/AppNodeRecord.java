/*
 * Holds the latest AppNode reported for one address together with when it was last refreshed;
 * update replaces both, and getTimeSinceLastModified gives the elapsed milliseconds that the
 * removal log reports.
 */
package com.obnonor.server.clustering.appnode;

import java.util.Date;

public class AppNodeRecord
{
   private AppNode _appNode = null;
   private Date _lastModified = null;

   public AppNodeRecord( AppNode node )
   {
      _appNode = node;
      _lastModified = new Date();
   }

   public AppNode getApplicationNode()
   {
      return _appNode;
   }

   public long getTimeSinceLastModified()
   {
      return System.currentTimeMillis() - _lastModified.getTime();
   }

   protected void update( AppNode node )
   {
      setApplicationNode( node );
      setLastModified( new Date() );
   }

   private void setLastModified( Date d )
   {
      _lastModified = d;
   }

   private void setApplicationNode( AppNode node )
   {
      _appNode = node;
   }
}
