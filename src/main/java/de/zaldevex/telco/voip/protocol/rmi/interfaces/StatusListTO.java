package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The statuses of a customer, in their order.
 */
public class StatusListTO implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<StatusTO> statusList = new ArrayList<StatusTO>();

    public List<StatusTO> getStatusList()
    {
        return this.statusList;
    }

    public void setStatusList(List<StatusTO> statusList)
    {
        this.statusList = statusList;
    }
}
