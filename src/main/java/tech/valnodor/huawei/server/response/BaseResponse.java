/*
 * Empty response base type with no fields; its constructor does nothing.
 */
package tech.valnodor.huawei.server.response;

public class BaseResponse {

  public BaseResponse() {
  }
}
