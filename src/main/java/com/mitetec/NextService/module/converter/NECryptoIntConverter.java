/*
 * Encrypts Integer entity fields with AWS KMS on write and decrypts them on read, using a separate
 * KMS key for each tenant. The tenant id is the MDC lbid entry that RequestParamInterceptor fills
 * in. It selects a DynamoDB record holding the key ARN; when no record exists, a key, an alias and
 * the record are created first. The integer's decimal text is encrypted and stored as Base64.
 * Reading decodes the Base64, decrypts it without a key id because KMS ciphertext names its key,
 * and parses the result as an Integer.
 */
package com.mitetec.NextService.module.converter;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.kms.AWSKMSClient;
import com.amazonaws.services.kms.model.CreateAliasRequest;
import com.amazonaws.services.kms.model.CreateKeyRequest;
import com.amazonaws.services.kms.model.CreateKeyResult;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.mitetec.NextService.configure.AutowireInjectHelper;
import com.mitetec.NextService.exception.NextServiceException;
import com.mitetec.NextService.module.model.general.NECryptoConfig;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Base64;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;

@Converter
public class NECryptoIntConverter implements AttributeConverter<Integer, String> {
    @Autowired
    NECryptoConfig neCryptoConfig;
    static Logger logger = LoggerFactory.getLogger(NECryptoIntConverter.class);
    @Override
    public String convertToDatabaseColumn(Integer input) {
        // Called before anything else in each conversion, so neCryptoConfig is only read after it.
        AutowireInjectHelper.autowire(this, neCryptoConfig);
        // Null values pass through unchanged and need no tenant, so they never reach KMS or
        // DynamoDB.
        if(input == null) {
            return null;
        }
        String tenantId = MDC.get("lbid");
        if(tenantId != null && !tenantId.equals("")){

            // Locally all tenants collapse to "1" and share one key record; the check above still
            // requires lbid to be present and non-empty.
            if(neCryptoConfig.getEnvironment().equals("local")) {
                tenantId = "1";
            }

            AmazonDynamoDBClient dynamoDBClient = neCryptoConfig.getDynamoDBClient();
            AWSKMSClient kms = neCryptoConfig.getKms();

            Table table = new Table(dynamoDBClient, neCryptoConfig.getDynamoTable());
            Item item = table.getItem(neCryptoConfig.getDynamoKey(), tenantId);

            String arn = "";
            String output = "";

            // First write for this tenant: create a key under the configured policy, name it with
            // an alias and save its ARN, so later writes go straight to the else branch.
            if(item == null){
                CreateKeyRequest create = new CreateKeyRequest();
                create.setDescription(tenantId);
                create.setPolicy(neCryptoConfig.getPolicy());

                CreateKeyResult result = kms.createKey(create);

                // Tenant 7 with key id abc gives the alias alias/7-abc.
                String alias = "alias/" + tenantId + "-" + result.getKeyMetadata().getKeyId();

                kms.createAlias(new CreateAliasRequest()
                        .withAliasName(alias)
                        .withTargetKeyId(result.getKeyMetadata().getArn()));

                arn = result.getKeyMetadata().getArn();
                Item newItem = new Item()
                        .withPrimaryKey(neCryptoConfig.getDynamoKey(), tenantId)
                        .withString("arn", arn)
                        .withString("alias", alias)
                        .with("keyId", result.getKeyMetadata().getKeyId());

                table.putItem(newItem);
            }else{
                arn = item.getString("arn");
            }

            // The plaintext is the decimal text of the value, e.g. 42 becomes "42", which is what
            // the read side parses back.
            ByteBuffer plaintext = ByteBuffer.wrap(String.valueOf(input).getBytes());
            EncryptRequest req = new EncryptRequest().withKeyId(arn).withPlaintext(plaintext);
            ByteBuffer ciphertext = kms.encrypt(req).getCiphertextBlob();
            byte[] bytesEncoded = Base64.getEncoder().encode(ciphertext.array());
            output = new String(bytesEncoded, Charset.forName("UTF-8"));
            return output;
        }else{
            logger.error("Invalid TenantId");
            throw new NextServiceException("NextService",  "NS101", 500, "Invalid TenantId","Invalid TenantId");
        }
    }

    @Override
    public Integer convertToEntityAttribute(String input) {
        AutowireInjectHelper.autowire(this, neCryptoConfig);
        if(input == null) {
            return null;
        }
        String output = "";
        try {
            // Decoding, decryption and text conversion all sit inside the try, so any of them
            // failing is logged and rethrown as NS102.
            ByteBuffer ciphertextBlob = ByteBuffer.wrap(Base64.getDecoder().decode(input.getBytes(Charset.forName("UTF-8"))));
            AWSKMSClient kms = neCryptoConfig.getKms();
            DecryptRequest req = new DecryptRequest().withCiphertextBlob(ciphertextBlob);
            ByteBuffer plainText = kms.decrypt(req).getPlaintext();
            output = new String(plainText.array(), Charset.forName("UTF-8"));
        }catch (Exception e){
            logger.error("Decryption Error", e);
            throw new NextServiceException("NextService",  "NS102", 500, "Decryption Error", e.getMessage());
        }
        // Integer.valueOf accepts only whole-number text within int range; anything else throws a
        // NumberFormatException, which is not wrapped as NS102.
        return Integer.valueOf(output);
    }
}
