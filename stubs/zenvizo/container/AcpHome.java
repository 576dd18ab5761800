package zenvizo.container;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.CreateException;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import zenvizo.cadapter.acp.AcpEjb;
import zenvizo.cadapter.acp.AcpEjbHome;

/**
 * Stand-in for the EJB container inside the web app: the home of one ACP EJB class, bound in
 * java:comp/env by WEB-INF/jetty-env.xml. create() makes the bean, calls setSessionContext and
 * ejbCreate, and hands out an AcpEjb proxy calling the bean; its remove() calls ejbRemove.
 */
public class AcpHome implements AcpEjbHome
{
  /** bean class name*/
  String beanClass;

  public AcpHome(String beanClass)
  {
    this.beanClass = beanClass;
  }

  public AcpEjb create() throws CreateException
  {
    try
    {
      final Object bean = Class.forName(beanClass).newInstance();
      call(bean, "setSessionContext", new Class[] {javax.ejb.SessionContext.class}, new Object[] {null});
      call(bean, "ejbCreate", new Class[0], null);
      InvocationHandler h = new InvocationHandler()
      {
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
        {
          String name = m.getName();
          if(name.equals("remove") && m.getParameterTypes().length==0)
            name = "ejbRemove";
          return call(bean, name, m.getParameterTypes(), args);
        }
      };
      return (AcpEjb)Proxy.newProxyInstance(AcpEjb.class.getClassLoader(), new Class[] {AcpEjb.class}, h);
    }
    catch(CreateException x)
    {
      throw x;
    }
    catch(Throwable x)
    {
      throw new CreateException(beanClass+": "+x);
    }
  }

  // calls the bean's public method, throwing what it throws
  static Object call(Object bean, String name, Class[] types, Object[] args) throws Throwable
  {
    try
    {
      return bean.getClass().getMethod(name, types).invoke(bean, args);
    }
    catch(InvocationTargetException x)
    {
      throw x.getTargetException();
    }
  }

  public void remove(Handle handle) throws RemoveException
  {
    throw new RemoveException("session bean");
  }

  public void remove(Object primaryKey) throws RemoveException
  {
    throw new RemoveException("session bean");
  }

  public EJBMetaData getEJBMetaData()
  {
    return null;
  }

  public HomeHandle getHomeHandle()
  {
    return null;
  }
}
