/*
 * Pairs a customer id with its name and serializes them as a signed int then a string. toString
 * returns just the name, and the typed equals compares only ids.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomerDescriptor extends DescriptorBlock {

    /**
     * Both constants hold the same string, so comparing a name against either gives the same
     * result.
     */
    public static final String CUSTOMER_DEFAULT = "public";
    public static final String CUSTOMER_PUBLIC = "public";

    public int customerId;
    public String customerName;

    /**
     * constructor
     *
     * @param customerId customer id
     * @param customerName customer description
     */
    public CustomerDescriptor(int customerId, String customerName) {
        this.customerId = customerId;
        this.customerName = customerName;
    }

    @Override
    public String toString() {
        return customerName;
    }

    /**
     * return true if id and customerdescriptor.id are same
     */
    public boolean equals(CustomerDescriptor customerDescriptor) {
        // Names are ignored: ids 4 with names a and b compare equal. Java picks this overload only
        // when the argument's static type is CustomerDescriptor, so a call through an Object
        // reference does not reach it.
        return (customerDescriptor.customerId == customerId);
    }

    @Override
    public void readData(InputStream istr) throws IOException {
        customerId = WireFormat.readSignedInt(istr);
        customerName = WireFormat.readString(istr);
    }

    @Override
    public void writeData(OutputStream ostr) throws IOException {
        ProtoWriter.writeSInt32(ostr, customerId);
        ProtoWriter.writeString(ostr, customerName);
    }
}
