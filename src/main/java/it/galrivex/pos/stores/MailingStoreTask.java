/*
 * Sends one mail per run through the TemplatingMailer, passing the task's properties plus the
 * current store and time as the model.
 */
package it.galrivex.pos.stores;

import it.galrivex.commons.mail.TemplatingMailer;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

public class MailingStoreTask extends StoreTaskSupport {

    protected final Logger log = Logger.getLogger(getClass());
    
    private TemplatingMailer mailer = new TemplatingMailer();

    @Override
    protected void onRun() {
        Map<String, Object> map = new LinkedHashMap<String,Object>();
        if (this.properties!=null) {
            map.putAll(this.properties);
        }
        // Added after the copy so STORE and DATE overwrite any property of the same name; in the
        // linked map an overwritten key keeps its original position.
        map.put("STORE", this.store);
        map.put("DATE",new Date());
        
        this.mailer.sendMail(map);
    }
    
    @Required
    public void setTemplatingMailer(TemplatingMailer mailer){
        this.mailer = mailer;
    }

    @Override
    public String toString() {
        return "MailingStoreTask{" +
                '}';
    }
}
