package mvp;

import android.content.Context;

import com.yz.jdd.network.RequestSender;

/**
 * Base of the models: keeps the context and turns a request bean into the parameters that RequestSender sends.
 */
public class BaseModelImpl implements BaseModel {

    protected Context context;

    public BaseModelImpl(Context context) {
        this.context = context;
    }

    /**
     * The request's fields as the parameters sent; the request's class names the server call.
     */
    protected RequestSender.Params buildParams(Object request) {
        return new RequestSender.Params(request);
    }
}
