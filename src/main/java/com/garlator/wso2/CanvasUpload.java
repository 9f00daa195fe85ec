package com.garlator.wso2;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.json.JSONObject;

/**
 * Upload file to CANVAS
 * param:
 *          MessageContext request
 *        	{
 *			"DESTINATION_FOLDER" - To configure where to get the file to POST.
 *			"INSTITUTION_URL_API_CANVAS" - To configure where to do the POST.
 *			"FILE_NAME" - Representing the name of the file, location is set by "DESTINATION_FOLDER".
 *			"IMPORT_ID" - Response from CANVAS identifier from the import process on Canvas
 *			"TOKEN_API" - TOKEN to authenticate in the api services from canvas.
 *				}
 */
public class CanvasUpload extends AbstractMediator {
  // create log object
  private final Log LOG = LogFactory.getLog(CanvasUpload.class);

  /**
   * Upload the file to Canvas
   * @param context WSO2 message context containing the parameters need to send a POST API execution
   * @return true if the upload succeeded, false otherwise
   */
  public boolean mediate(MessageContext context) {
    // fetch url from canvas and file
    StringBuilder urlToPost = new StringBuilder((String) context.getProperty("INSTITUTION_URL_API_CANVAS"));
    String fileDir = (String) context.getProperty("DESTINATION_FOLDER");
    String fileName = (String) context.getProperty("FILE_NAME");
    String accessToken = (String) context.getProperty("TOKEN_API");
    try (CloseableHttpClient client = HttpClients.createDefault()) { //it creates an http client, closed when the upload ends
      // The import is sent as Instructure CSV, and override_sis_stickiness lets these values
      // replace changes made in Canvas.
      urlToPost.append(".instructure.com/api/v1/accounts/self/sis_imports?import_type=instructure_csv&extension=text%2Fcsv&override_sis_stickiness=true");
      HttpPost httpPost = new HttpPost(urlToPost.toString());
      // The file path is DESTINATION_FOLDER joined to FILE_NAME with the platform separator.
      File file = new File(fileDir + File.separator + fileName);
      FileBody fileBody = new FileBody(file);

      // set the connection properties
      if (!accessToken.isEmpty()) {
        httpPost.addHeader("Authorization", "Bearer " + accessToken);
      }
      MultipartEntityBuilder builder = MultipartEntityBuilder.create();
      // The file goes in the multipart field "attachment" in browser-compatible mode.
      builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
      builder.addPart("attachment" ,fileBody);
      HttpEntity entity = builder.build();
      httpPost.setEntity(entity);

      ResponseHandler<String> responseHandler = new BasicResponseHandler();
      // BasicResponseHandler throws on a non-2xx status, so a rejected upload returns false
      // through the catch.
      String response = client.execute(httpPost, responseHandler);
      LOG.info("RESPNSE CANVAS: " + response);
      JSONObject jsonObject = new JSONObject(response);
      // The import id from the reply is what CanvasStatus uses to build its status URL.
      context.setProperty("IMPORT_ID", jsonObject.get("id"));
      return true;
    } catch (Exception e){
      context.setProperty("ERROR_EXCEPTION", e.getStackTrace());
      LOG.error(e);
      return false;
    }
  }
}
