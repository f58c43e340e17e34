/*
 * Fetches the ids of contacts on the service with a parameterless GET and passes them to
 * onSuccess. The raw response text is parsed with a Jackson streaming parser, and User.parseUsers
 * reads the users from the first token onward. Both hooks are empty until a subclass overrides
 * them.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

/**
 * Fetches the ids of the user's contacts who are on Rennora. Only a parse error reaches onFailure.
 */
public class ContactsInRennoraCommand extends Command {
    @Override
    public void execute() {
        RennoraHttpClient.get("v2/contactsInPinyata", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseString) {
                try {
                    List<String> userIds = parseJson(responseString);
                    ContactsInRennoraCommand.this.onSuccess(userIds);
                }
                catch (IOException e) {
                    ContactsInRennoraCommand.this.onFailure(e);
                }
            }
            
            @Override
            public void onFailure(Throwable error) {
                // Only the handler's default failure handling runs. A network or HTTP error
                // therefore produces no callback on this command at all.
                super.onFailure(error);
                //TODO: is getting contacts in rennora important enough to show this error to the user?
            }
        });
    }
    
    public void onSuccess(List<String> userIds) {
    }
    
    public void onFailure(Throwable error) {
        
    }
    
    private List<String> parseJson(String json) throws IOException {
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createJsonParser(json);
        // This moves the parser onto the first token, so parseUsers starts at the opening of the
        // document rather than before it.
        jp.nextToken();
        
        Map<String, String> userMap = new HashMap<String, String>();
        List<String> userIds = User.parseUsers(jp, userMap);
        return userIds;
    }
}
