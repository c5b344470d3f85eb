/*
 * Defines a one-argument function on a single type; chain applies several in array order, feeding
 * each result to the next (with none it gives the input back), and identity returns one shared
 * pass-through instance cast to any type.
 */
package com.garsavio.ob.ocsipra;

public abstract class Transform<T>
{
   public abstract T apply(T o);

   public static <T> Transform<T> chain(final Transform<T>... transforms)
   {
      return new Transform<T>()
      {
         public T apply(T o)
         {
            for(Transform<T> transform : transforms)
            {
               o = transform.apply(o);
            }
            return o;
         }
      };
   }

   public static <T> Transform<T> identity()
   {
      return (Transform<T>)IDENTITY;
   }

   private static Transform<?> IDENTITY = new Transform<Object>()
   {
      public Object apply(Object o)
      {
         return o;
      }
   };
}
