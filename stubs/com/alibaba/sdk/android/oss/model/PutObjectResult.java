// Stand-in for the Aliyun OSS SDK's put result: the storage accepted the object.
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult {
}
